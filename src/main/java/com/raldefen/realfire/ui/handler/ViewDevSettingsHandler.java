/*
 * Opens a new SettingsDialog, parented to the shell from Utils.getModalShell, each time the
 * command runs.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.settings.SettingsDialog;

public class ViewDevSettingsHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        new SettingsDialog(Utils.getModalShell()).open();
    }

}
