/*
 * Opens the contact support dialog, parented on the modal shell from Utils, when the command runs.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.contactsupport.ContactSupportDialog;
import com.raldefen.realfire.internal.ui.Utils;

public class ContactSupportHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		new ContactSupportDialog(Utils.getModalShell()).open();
	}

}
