/*
 * Modal form that captures a new master password, entered twice. In first-run mode (resetMode
 * false) the dialog cannot be closed until a password is accepted, and its only other button ends
 * the process. In reset mode a Cancel button is offered and closing is allowed.
 * MasterPasswordManager reads the accepted password through getPassword and derives the new key
 * from it.
 */
package com.raldefen.realfire.internal.masterpassword;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.restclient.UrlConstants;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.ResourceManager;

public class SetMasterPasswordDialog extends BaseDialog2 {
	private Text passwordText;
	private String password = null;
	private Text confirmText;
	/**
	 * Set at construction and read by both createButtonsForButtonBar and close, so it decides the
	 * button set and whether closing without a password is allowed.
	 */
	private boolean resetMode;


	public SetMasterPasswordDialog(Shell shell, boolean resetMode) {
		super(shell, "SetMasterPasswordDialog");
		setHelpUrl(UrlConstants.INSTANCE.resolve("docs:master-password"));
		this.resetMode = resetMode;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setMessage("Master password is one main password which would be used to encrypt all other saved passwords. This ensures the security and usability of the application. If you forget your master password, you will not be able to recover any saved passwords.");
		setTitle("Set Master Password");
		setTitleImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/public_key.png"));
		
		Composite area = (Composite)super.createDialogArea(parent);
		
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label passwordLabel = new Label(container, SWT.NONE);
		passwordLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		passwordLabel.setText("Password");

		passwordText = new Text(container, SWT.BORDER | SWT.PASSWORD);
		passwordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label confirmLabel = new Label(container, SWT.NONE);
		confirmLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		confirmLabel.setText("Confirm Password");

		confirmText = new Text(container, SWT.BORDER | SWT.PASSWORD);
		confirmText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		
		focusPassword();
		return area;
	}


	private void focusPassword() {
		passwordText.setFocus();
	}


	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		if(resetMode) {
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		} else {
			// Custom id 999 has no built-in JFace handling, so the exit listener is the only
			// effect of this button.
			createButton(parent, 999, "Exit App", false).addSelectionListener(new SetPasswordExitListener(this));
		}
	}


	@Override
	protected Point getRfeInitialSize() {
		return new Point(490, 293);
	}


	@Override
	protected void okPressed() {
		// StringUtils.isEmpty refuses only an empty entry; whitespace-only text passes this check.
		if(StringUtils.isEmpty(passwordText.getText())) {
			setErrorMessage("Please enter password and try again.");
			passwordText.setFocus();
			return;
		}
		
		// The comparison is exact, so any difference, including whitespace or case, keeps the
		// dialog open and moves focus to the confirm field.
		if(!passwordText.getText().equals(confirmText.getText())) {
			setErrorMessage("Password and confirmation doesn't match. Please try again.");
			confirmText.setFocus();
			return;
		}
		
		// Must be stored before super.okPressed, because JFace's okPressed calls close, and close
		// checks this field.
		password  =passwordText.getText();
		super.okPressed();
	}


	public String getPassword() {
		return password;
	}
	
	@Override
	public boolean close() {
		// In first-run mode every close request, including the window's own close button, returns
		// false and leaves the dialog open until okPressed has stored a non-blank password.
		if(resetMode || !Dtils.isBlank(password)) {
			return super.close();
		} else {
			return false;
		}
	}
}
