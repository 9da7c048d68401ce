/*
 * An action bound to the OpenResource command id; each run opens a new OpenResourceDialog parented
 * on the currently active shell.
 */
package com.raldefen.realfire.ui.action;

import com.raldefen.realfire.internal.focus.UiHelper;
import com.raldefen.realfire.internal.openresource.OpenResourceDialog;

import org.eclipse.jface.action.Action;

public class OpenResourceDialogAction extends Action {
	public OpenResourceDialogAction() {
		setActionDefinitionId("com.raldefen.realfire.ui.command.OpenResource");
	}

	@Override
	public void run() {
		new OpenResourceDialog(UiHelper.activeShell()).open();
	}
}
