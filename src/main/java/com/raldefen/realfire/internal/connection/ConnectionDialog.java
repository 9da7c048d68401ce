/*
 * Lays out a two-column grid of push buttons, an OAuth button and a Credentials button for each
 * OrgType. With showOptions it adds one more button that opens ConnectionEditorDialog. Each button
 * gets a CloseAndRunListener that holds its Runnable. The button bar has only Cancel, because the
 * grid buttons carry the actions.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.model.AuthType;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Offers the quick ways to add a connection: an org type with OAuth or credentials. With
 * showOptions the full connection editor is offered too. Each button closes the dialog and then
 * starts its action.
 */
public class ConnectionDialog extends BaseDialog2 {
	private boolean showOptions;

	public ConnectionDialog(Shell shell, boolean showOptions) {
		super(shell, "ConnectionDialog", false);
		this.showOptions = showOptions;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		setTitle("New Connection");
		setMessage("Choose the type of org and how to log in");

		Composite panel = new Composite(container, SWT.NONE);
		panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Two equal columns put each org type's OAuth and Credentials buttons on the same row, so
		// three org types give three rows.
		panel.setLayout(new GridLayout(2, true));

		for (OrgType type : OrgType.values()) {
			// The loop variable is captured anew on each pass, so each lambda creates a connection
			// for its own org type.
			addButton(panel, type.getUILabel() + " OAuth", () -> ConnectionService.INSTANCE.createConnection(type, AuthType.oauth));
			addButton(panel, type.getUILabel() + " Credentials",
					() -> ConnectionService.INSTANCE.createConnection(type, AuthType.credentials));
		}
		if (showOptions) {
			// The editor is opened on Utils.getModalShell() and not on this dialog's shell.
			addButton(panel, "Add with Options", () -> new ConnectionEditorDialog(Utils.getModalShell()).open());
		}
		return container;
	}

	private void addButton(Composite panel, String label, Runnable action) {
		Button button = new Button(panel, SWT.PUSH);
		button.setText(label);
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		button.addSelectionListener(new CloseAndRunListener(this, this, action));
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// There is no OK button, because choosing a grid button is what acts.
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
}
