package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.dataload.DataloadService;

/**
 * Forces an update of the Dataloader
 *
 */
public class ForceUpdateDataloaderHandler extends RfeHandler {

	/**
	 * Resets the Dataloader through DataloadService.
	 */
	@Override
	public void execute(RfeExecutionEvent event) {
		DataloadService.instance.resetDataloader();
	}

}
