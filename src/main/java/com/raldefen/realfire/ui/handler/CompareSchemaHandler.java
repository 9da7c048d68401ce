/*
 * Opens the schema compare editor only when ConnectionService holds at least two connections;
 * otherwise it shows an error and returns.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.compare.CompareEditorInput;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.List;

public class CompareSchemaHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		List<SalesforceConnection> cons = ConnectionService.INSTANCE.getConnections();
		// Zero or one connection is not enough, and an empty list also stops here.
		if(cons.size()<=1) {
			Utils.showError("Two Connections Required", "Compare Schema feature requires two Salesforce connections.");
			// Returning here means no compare input is created with fewer than two connections.
			return;
		}
		// The compare input is built with no arguments, so no connection is chosen here.
		ActionsManager.INSTANCE.openWidgetedInput(new CompareEditorInput());
	}

}
