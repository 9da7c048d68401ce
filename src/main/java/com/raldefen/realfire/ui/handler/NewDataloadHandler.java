/*
 * Opens a new data load through DataloadService when the command runs.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.dataload.DataloadService;

public class NewDataloadHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		DataloadService.instance.openNewDataload();
	}

}
