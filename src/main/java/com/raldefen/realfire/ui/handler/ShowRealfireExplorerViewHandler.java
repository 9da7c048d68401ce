/*
 * Opens the explorer view on the page from Utils.getActivePage2 when this command runs.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.Utils;

public class ShowRealfireExplorerViewHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) throws Exception {
        Utils.getActivePage2().showView("com.raldefen.ui.view.ExplorerView");
    }

}
