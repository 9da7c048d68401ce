package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.realfire.internal.connection.SalesforceConnection;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks to confirm a change to the data of a connection's org. open() gives 0 (OK) for Yes.
 */
public class ConfirmationDialog extends MessageDialog {

	public ConfirmationDialog(Shell shell, SalesforceConnection connection, String title, String message) {
		super(shell, title, null, "Org: " + connection.getName() + "\n\n" + message, WARNING, 1,
				IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL);
	}
}
