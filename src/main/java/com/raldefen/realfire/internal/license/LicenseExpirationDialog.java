/*
 * Shows a license expiration reminder. The constructor stores the message, createDialogArea sets
 * the title and puts the message into a CodeEditor that fills a one-column container, and
 * createButtonsForButtonBar adds the OK, Contact Support and Buy buttons. buttonPressed maps their
 * ids to closing the dialog, opening the purchase URL, or opening a ContactSupportDialog on the
 * modal shell.
 */
package com.raldefen.realfire.internal.license;

import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.CodeEditor;
import com.raldefen.realfire.internal.restclient.UrlConstants;
import com.raldefen.realfire.internal.contactsupport.ContactSupportDialog;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class LicenseExpirationDialog extends BaseDialog2 {

	
	private String message;
	
	public LicenseExpirationDialog(final Shell parentShell, String message) { 
		super(parentShell, "LicenseExpirationReminderDialog", true);
		this.message = message;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("License Expiration Reminder");
		Composite dialogArea = (Composite) super.createDialogArea(parent);

		// A nested one-column container gives the editor its own GridLayout, so the editor can
		// fill both directions inside the base dialog area.
		Composite container = new Composite(dialogArea, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		
		CodeEditor area = new CodeEditor(container, true, true, false);
		area.setBackground(UIResources.getColorWidgetBg());
		area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// The message is set as given, so a null or blank message is not replaced here, unlike
		// ErrorMessageDialog, which substitutes a generic text for blank input.
		area.setText(message);
		return dialogArea;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "Ok, Got it", true);
		// The custom ids 999 and 998 must match the cases in buttonPressed.
		createButton(parent, 999, "Contact Support", false);
		createButton(parent, 998, "Buy", false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Only OK closes the dialog. Buy opens the purchase URL and Contact Support opens a modal
		// dialog, and both leave this one open. Other ids do nothing.
		switch(buttonId) {
		case IDialogConstants.OK_ID:
			// The JFace okPressed sets the OK return code and then closes the dialog.
			super.okPressed();
			break;
		case 998:
			Utils.openUrl(UrlConstants.INSTANCE.getBuyUrl());
			break;
		case 999:
			new ContactSupportDialog(Utils.getModalShell()).open();
			break;
		
		}
	}

	@Override
	protected Point getRfeInitialSize() {
		// Initial size in pixels: 600 wide by 350 high.
		return new Point(600, 350);
	}

}
