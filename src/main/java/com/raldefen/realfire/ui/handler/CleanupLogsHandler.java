/*
 * Asks the user to confirm a log cleanup, advising a restart afterward, and calls cleanupLogs on
 * AsyncSoqlRunner only on a yes; a no does nothing.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.AsyncSoqlRunner;
import com.raldefen.realfire.internal.ui.Utils;

/**
 * Cleans up log files after confirmation
 *
 */
public class CleanupLogsHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		if(Utils.askQuestion("Cleanup Logs?", "Are you sure you want to cleanup logs? Please note that it is suggested you restart Realfire after cleaning up.")) {
			AsyncSoqlRunner.INSTANCE.cleanupLogs();
		}
	}

}
