/*
 * Selection handler for the password prompt's reset button. It delegates to
 * MasterPasswordManager.resetPassword, which asks for confirmation, sets a new password and clears
 * saved secrets.
 */
package com.raldefen.realfire.internal.masterpassword;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class ResetPasswordListener extends CheckedSelectionAdapter {
	private final EnterMasterPasswordDialog dialog;

	ResetPasswordListener(EnterMasterPasswordDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		MasterPasswordManager.INSTANCE.resetPassword();
	}
}
