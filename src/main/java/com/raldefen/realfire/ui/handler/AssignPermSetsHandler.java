/*
 * Opens the widgeted editor on a bulk assigner input for the active connection; execute finds that
 * connection and passes it to handle, which can also be called directly with any connection.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.bulkassigner.BulkAssignerInput;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.ui.Utils;

/**
 * Command handler working on the connection that ConnectionService reports as active.
 */
public class AssignPermSetsHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		SalesforceConnection conn = ConnectionService.INSTANCE.getActiveConnection();
		// With no active connection the command silently does nothing.
		if (conn != null) {
			handle(conn);
		}
	}

	public void handle(SalesforceConnection conn) {
		Utils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor", new BulkAssignerInput(conn));
	}

}
