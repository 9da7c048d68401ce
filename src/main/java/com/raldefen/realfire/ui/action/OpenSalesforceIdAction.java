package com.raldefen.realfire.ui.action;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.handler.OpenRecordHandler;

import org.eclipse.jface.action.Action;

/**
 * Context-menu action that opens the record of the id captured at construction, in the most
 * recently used org.
 */
public class OpenSalesforceIdAction extends Action {
	private final String id;

	public OpenSalesforceIdAction(String id) {
		super("Open " + id);
		this.id = id;
	}

	@Override
	public void run() {
		SalesforceConnection conn = SalesforceConnection.getCurrent();
		if (conn == null) {
			Utils.showError("Open Record", "Connect to an org first");
			return;
		}
		new OpenRecordHandler().openSalesforceId(conn, id);
	}
}
