/*
 * Modal prompt that asks for the existing master password and returns it to the caller.
 * MasterPasswordManager.unlock opens one and reads getPassword after OK. On a wrong password it
 * opens a fresh instance that carries an error text, which is shown once the dialog area is built.
 * Besides OK, the button bar has one button that ends the process and one that starts a master
 * password reset.
 */
package com.raldefen.realfire.internal.masterpassword;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.restclient.UrlConstants;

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

public class EnterMasterPasswordDialog extends BaseDialog2 {
	private Text passwordText;
	/**
	 * Stays null until OK passes the blank check below.
	 */
	private String enteredPassword = null;
	
	private final String message;
	private final String title;
	private String errorMessage;


	public EnterMasterPasswordDialog(Shell shell, String title, String message, String errorMessage) {
		super(shell, "EnterMasterPasswordDialog");
		this.title = title;
		this.message = message;
		this.errorMessage = errorMessage;
		setHelpUrl(UrlConstants.INSTANCE.resolve("docs:master-password"));
	}


	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite)super.createDialogArea(parent);
		
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label passwordLabel = new Label(container, SWT.NONE);
		passwordLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		passwordLabel.setText("Password");

		passwordText = new Text(container, SWT.BORDER | SWT.PASSWORD);
		passwordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		setMessage(message);
		setTitle(title);
		// Calls the parent's setErrorMessage directly, because this class's own override only
		// stores the text and does not display it.
		super.setErrorMessage(errorMessage);
		
		setTitleImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/public_key.png"));
		
		passwordText.setFocus();
		
		return area;
	}


	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		// JFace gives ids 998 and 999 no built-in handling, so the attached listeners are the only
		// effect of these buttons.
		createButton(parent, 998, "Exit App", false).addSelectionListener(new EnterPasswordExitListener(this));		
		createButton(parent, 999, "Forgot Password?", false).addSelectionListener(new ResetPasswordListener(this));		
	}


	@Override
	protected void okPressed() {
		// Blank input keeps the dialog open, shows the hint and returns focus to the field. Only a
		// non-blank entry is stored and closes the dialog.
		if(Dtils.isBlank(passwordText.getText())) {
			super.setErrorMessage("Please enter password and try again.");
			passwordText.setFocus();
			return;
		}
		
		enteredPassword  =passwordText.getText();
		super.okPressed();
	}


	public String getPassword() {
		return enteredPassword;
	}


	@Override
	public void setErrorMessage(String newErrorMessage) {
		errorMessage = newErrorMessage;
	}


	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 300);
	}

}
