/*
 * Modal prompt for the user name and password of one connection configuration. The user name is
 * pre-filled from the configuration, and an error message passed by the caller is shown on open.
 * The OK button starts disabled and is tied to the password field through Utils.bindButtonToTexts.
 * On OK the entered user name is written back into the configuration and the password is handed to
 * ConnectionService before the dialog closes. Each open clears the password field first.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.model.ConnectionConfig;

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

public class PasswordDialog extends BaseDialog2 {

    private Text passwordField;
    private String errorMessage;

    private Text userNameField;

    private ConnectionConfig connectionConfig = null;

    /**
     * Holds the password text captured when OK is pressed.
     */
    private String password;

    public PasswordDialog(Shell parentShell, ConnectionConfig connectionConfig, String errorMessage) {
        super(parentShell, "PasswordDialog", false);
        this.errorMessage = errorMessage;
        this.connectionConfig = connectionConfig;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);

        Composite container1 = new Composite(container, SWT.NONE);
        container1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        container1.setLayout(new GridLayout(2, false));

        Label userNameLabel = new Label(container1, SWT.NONE);
        userNameLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        userNameLabel.setText("User Name");

        userNameField = new Text(container1, SWT.BORDER);
        userNameField.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

        Label passwordLabel = new Label(container1, SWT.NONE);
        passwordLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        passwordLabel.setText("Password");

        passwordField = new Text(container1, SWT.BORDER | SWT.PASSWORD);
        passwordField.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

        // The title names the configuration, so connectionConfig must be non-null before the
        // dialog area is built.
        setTitle("Enter Salesforce Credentials for '" + connectionConfig.getName() + "'");
        setMessage("Enter the connection credentials and click 'Ok'");

        this.userNameField.setFocus();

        // Shows the error passed to the constructor, for example a message from a failed earlier
        // login.
        this.setErrorMessage(errorMessage);
        // A null stored user name is shown as an empty field.
        userNameField.setText(Dtils.emptyIfNull(connectionConfig.getUsername()));

        return container;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // OK starts disabled
        createButton(parent, OK, IDialogConstants.OK_LABEL, true).setEnabled(false);
        createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);

        // Bind the OK button to the password field
        Utils.bindButtonToTexts(true, getButton(OK),
                new Text[] {
                        passwordField
                });
    }

    @Override
    protected void okPressed() {
        // Stash the user name
        this.connectionConfig.setUsername(this.userNameField.getText());

        this.password = passwordField.getText();
        // The password reaches ConnectionService before super.okPressed closes the dialog and its
        // widgets.
        ConnectionService.INSTANCE.setPassword(this.connectionConfig, this.passwordField.getText());
        super.okPressed();
    }

    @Override
    public int open() {
        // Clearing here means a dialog opened again does not keep a previously typed password.
        Utils.clearTexts(new Text[] {
                passwordField,
        });

        return super.open();
    }

    @Override
    protected Point getRfeInitialSize() {
        // Fixed starting size in pixels: 600 wide and 250 high.
        return new Point(600, 250);
    }
}
