package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

/**
 * Command handler working on the connection that ConnectionService reports as active.
 */
public class AssignPermSetsHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		ConnectionService.INSTANCE.getActiveConnection();
	}

	public void handle(SalesforceConnection conn) {
	}

}
