/*
 * Shows a modal about box whose title area carries the application name from the licence service
 * and the version string as its message, above a licence details panel, with a single Close
 * button.
 */
package com.raldefen.realfire.internal.about;

import com.raldefen.realfire.internal.common.AppInfo;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.license.LicenseDetailsComposite;
import com.raldefen.realfire.internal.license.LicenseService;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * The application's name and version, and the current licence.
 */
public class AboutDialog extends BaseDialog2 {

	public AboutDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		setTitle(LicenseService.INSTANCE.getAppName());
		setMessage("Version " + AppInfo.VERSION_STRING);
		// The panel fills the dialog's width but keeps its natural height at the top, so any extra
		// height stays empty below it.
		new LicenseDetailsComposite(container, false).setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The Close label sits on the OK id, so closing this way ends the dialog with the OK
		// result, and no Cancel button is added.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 400);
	}
}
