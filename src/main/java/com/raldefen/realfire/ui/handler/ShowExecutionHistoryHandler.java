/*
 * Opens the execution history view on the page from Utils.getActivePage2 when this command runs.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.Utils;

public class ShowExecutionHistoryHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) throws Exception {
        Utils.getActivePage2().showView("com.raldefen.realfire.ui.view.executionhistory.ExecutionHistoryView");
    }

}
