/*
 * Shows a single text field with the connection's current name. Each edit runs validate, which
 * clears the error message and lets ConnectionService.validateName set a new one through its
 * callback. OK validates again and keeps the trimmed text in enteredName before closing.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.realfire.internal.common.BaseDialog2;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for the name of a connection, prefilled with its current name. OK is refused while the
 * name is invalid or already taken.
 */
public class ConnectionNameDialog extends BaseDialog2 {
	private SalesforceConnection connection;
	private boolean allowBlankName;
	private Text nameText;
	/**
	 * Set only in okPressed, after validation passes.
	 */
	private String enteredName;

	public ConnectionNameDialog(Shell shell, SalesforceConnection connection, boolean allowBlankName) {
		super(shell, "ConnectionNameDialog", false);
		this.connection = connection;
		this.allowBlankName = allowBlankName;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		Composite panel = new Composite(container, SWT.NONE);
		panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		panel.setLayout(new GridLayout(2, false));

		new Label(panel, SWT.NONE).setText("Name");
		nameText = new Text(panel, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// A connection without a name shows an empty field.
		nameText.setText(connection.getName() == null ? "" : connection.getName());
		// Validating on each edit shows errors while the user types, not only on OK.
		nameText.addModifyListener(e -> validate());

		setTitle("Connection Name");
		setMessage("Enter the name of the connection to " + connection.getConfig().getUsername());
		return container;
	}

	private boolean validate() {
		// Clears the old message first, so a name that now passes leaves no stale error. A failing
		// name sets a new one through the callback.
		setErrorMessage(null);
		return ConnectionService.INSTANCE.validateName(connection.getConfig(), nameText.getText(), allowBlankName,
				msg -> setErrorMessage(msg.getMessage()));
	}

	@Override
	protected void okPressed() {
		// Validates again because OK can be pressed without any edit, and the prefilled name never
		// went through the modify listener.
		if (!validate())
			return;
		// Stores the text trimmed, e.g. "  Prod " becomes "Prod", although validation was given
		// the untrimmed text.
		enteredName = nameText.getText().trim();
		super.okPressed();
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(450, 220);
	}

	/**
	 * Null when the dialog was cancelled.
	 */
	public String getEnteredName() {
		return enteredName;
	}
}
