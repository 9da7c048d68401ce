/*
 * Disconnects the active connection held by ConnectionService; when no connection is active, the
 * command does nothing.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

public class DisconnectHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		SalesforceConnection conn = ConnectionService.INSTANCE.getActiveConnection();
		if(conn!=null) {
			conn.disconnect();
		}
	}

}
