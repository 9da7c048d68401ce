package com.raldefen.realfire.ui.handler;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.ui.Utils;

/**
 * Opens a record's page in the org, by its Salesforce id.
 */
public class OpenRecordHandler extends RfeHandler {

	/**
	 * The "connection" and "id" parameters default to the most recently used connection and an id
	 * the user enters.
	 */
	@Override
	public void execute(RfeExecutionEvent event) {
		SalesforceConnection conn = event == null ? null : (SalesforceConnection) event.getParam("connection");
		conn = Dtils.firstNotNull(conn, SalesforceConnection.getCurrent());
		if (conn == null) {
			Utils.showError("Open Record", "Connect to an org first");
			return;
		}
		String id = event == null ? null : (String) event.getParam("id");
		if (Dtils.isBlank(id))
			id = Utils.promptInput("Open Record", "Salesforce Id");
		if (Dtils.isNotBlank(id))
			openSalesforceId(conn, id.trim());
	}

	public void openSalesforceId(SalesforceConnection conn, String id) {
		if (!Utils.isValidId(id)) {
			Utils.showError("Open Record", id + " is not a Salesforce id");
			return;
		}
		conn.openPage(id);
	}
}
