/*
 * Marks the update check as manually triggered on Application before scheduling a
 * CheckForUpdatesJob built with true, so the flag is already set when the job is queued.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.update.CheckForUpdatesJob;
import com.raldefen.realfire.ui.Application;

public class CheckForUpdatesHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		Application.MANUAL_UPDATE_TRIGGERED = true;
		
		CheckForUpdatesJob job = new CheckForUpdatesJob(true);
		job.schedule();
	}

}
