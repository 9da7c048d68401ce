/*
 * Asks the user to confirm installing an update that has already been downloaded. The OK button's
 * label depends on the manual-install flag, a Cancel button declines, and an extra button opens
 * the release notes page resolved through UrlConstants. Pressing OK first hides the SOQL and SOSL
 * result views through prepareRestart, then closes with the OK return code that RealfireUpdateJob
 * checks.
 */
package com.raldefen.realfire.internal.update;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.restclient.UrlConstants;
import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ConfirmInstallDialog extends BaseDialog2 {

	private boolean manualInstall;

	public ConfirmInstallDialog(Shell parent, boolean manualInstall) {
		// Uses the constructor that takes explicit SWT style bits: border, title, maximize and
		// resize.
		super(parent, SWT.BORDER | SWT.TITLE | SWT.MAX | SWT.RESIZE, "ConfirmInstallDialog");
		this.manualInstall = manualInstall;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Realfire Update has been Downloaded");

		Composite composite = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(composite, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		CLabel label = new CLabel(container, SWT.NONE);
		label.setText("Realfire update has been downloaded. Please save any work and confirm to Install and Restart.");
		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, manualInstall ? "Manually Install" : "Install", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
		// Id 999 is not a standard dialog id; this button's action comes from the listener
		// attached below.
		Button button = createButton(parent, 999, "View Release Notes", false);

		SelectionListener listener = Utils.createSelectionAdapter(e -> Utils.openUrl(UrlConstants.INSTANCE.resolve("docs:release-notes")));
		button.addSelectionListener(listener);
	}

	private void prepareRestart() {
		// Each step gets its own runQuietly wrapper, so the steps are guarded one by one.
		Dtils.runQuietly(() -> Utils.checkPageActive());
		Dtils.runQuietly(() -> Utils.hideViewsById("com.raldefen.realfire.ui.view.soqlresult.SoqlResultsView"));
		Dtils.runQuietly(() -> Utils.hideViewsById("com.raldefen.realfire.ui.view.soslresult.SoslResultsView"));
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 200);
	}

	@Override
	protected void okPressed() {
		// The views are hidden while the dialog is still open, before super.okPressed sets the
		// return code and closes it.
		prepareRestart();
		super.okPressed();
	}
}
