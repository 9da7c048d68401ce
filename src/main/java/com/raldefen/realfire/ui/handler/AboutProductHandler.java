/*
 * Opens the about dialog, parented on the modal shell from Utils, when the command runs.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.about.AboutDialog;
import com.raldefen.realfire.internal.ui.Utils;

public class AboutProductHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		new AboutDialog(Utils.getModalShell()).open();
	}

}
