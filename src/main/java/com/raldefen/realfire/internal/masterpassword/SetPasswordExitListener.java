/*
 * Selection handler for the first-run dialog's exit button. It ends the process immediately with
 * status -1, since that dialog refuses to close any other way.
 */
package com.raldefen.realfire.internal.masterpassword;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class SetPasswordExitListener extends CheckedSelectionAdapter {
	private final SetMasterPasswordDialog dialog;

	SetPasswordExitListener(SetMasterPasswordDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		System.exit(-1);
	}
}
