/*
 * Delegates this command to the shared DataloadService instance's updateDataloader call.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.dataload.DataloadService;

public class UpdateDataloaderHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        DataloadService.instance.updateDataloader();
    }

}
