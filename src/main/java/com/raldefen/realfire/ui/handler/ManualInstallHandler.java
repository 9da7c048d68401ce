/*
 * Opens the Dataloader update dialog from DataloaderUpdater when the command runs.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.update.DataloaderUpdater;

public class ManualInstallHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		DataloaderUpdater.INSTANCE.openUpdateDialog();
	}

}
