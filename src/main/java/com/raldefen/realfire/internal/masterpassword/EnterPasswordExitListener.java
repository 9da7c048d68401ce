/*
 * Selection handler for the password prompt's exit button. It stops the whole process at once with
 * status -1, so no further dialog handling runs.
 */
package com.raldefen.realfire.internal.masterpassword;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class EnterPasswordExitListener extends CheckedSelectionAdapter {
	private final EnterMasterPasswordDialog dialog;

	EnterPasswordExitListener(EnterMasterPasswordDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		System.exit(-1);
	}
}
