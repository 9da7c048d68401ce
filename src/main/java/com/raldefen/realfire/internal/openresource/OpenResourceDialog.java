/*
 * Shows an "Open Resource" dialog whose body is an OpenResourceView and whose only button is
 * Close. The view closes the dialog through a callback, and the okPressed override calls
 * search(null) on the view before closing.
 */
package com.raldefen.realfire.internal.openresource;

import com.raldefen.realfire.internal.common.BaseDialog2;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class OpenResourceDialog extends BaseDialog2 {

	private OpenResourceView resourceWidget;

	public OpenResourceDialog(Shell shell) {
		super(shell);

	}

	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText("Open Resource");
		Composite container = (Composite) super.createDialogArea(parent);

		// The callback calls the base okPressed directly, so closing from the view skips the
		// search(null) step in the override below.
		resourceWidget = new OpenResourceView(container, () -> super.okPressed());

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CLOSE_LABEL, false);
	}

	@Override
	protected void okPressed() {
		resourceWidget.search(null);
		super.okPressed();
	}

}
