/*
 * Opens the standard scripts view on the page from Utils.getActivePage2 each time this command
 * runs.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.Utils;

public class ShowStandardScriptsHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) throws Exception {
        Utils.getActivePage2().showView("com.raldefen.realfire.internal.view.standardscripts.StandardScriptsView");
    }

}
