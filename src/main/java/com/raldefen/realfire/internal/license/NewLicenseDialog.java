/*
 * Builds a licence form over the shared NewLicense, then runs the activate or free-licence action
 * the caller supplies when its button is pressed. Both buttons go through one submit step: it
 * checks the form, collects it, runs the action, and either closes the dialog as OK or shows the
 * returned text as an error and stays open. The Exit button uses the CANCEL code, so the base
 * dialog handles it.
 */
package com.raldefen.realfire.internal.license;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.license.model.NewLicense;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Asked at start-up when no licence is stored: the user activates a licence with its keys or
 * requests a free one. Each action returns null on success, else the server's message.
 */
public class NewLicenseDialog extends BaseDialog2 {

	/**
	 * Custom button codes, kept apart from the base dialog's OK and CANCEL codes so buttonPressed
	 * can tell them apart.
	 */
	private static final int ACTIVATE_ID = 995;
	private static final int FREE_ID = 999;

	private final NewLicense license;
	private final Supplier<String> activateAction;
	private final Supplier<String> freeAction;
	private LicenseFieldsComposite fields;

	public NewLicenseDialog(Shell parentShell, NewLicense license, Supplier<String> activateAction, Supplier<String> freeAction) {
		super(parentShell);
		this.license = license;
		this.activateAction = activateAction;
		this.freeAction = freeAction;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		setTitle("Realfire License");
		setMessage("Enter your License and Activation keys, or your details to get a Free license.");
		// Messages the fields composite raises are shown on the dialog's own error line.
		fields = new LicenseFieldsComposite(container, license, msg -> setErrorMessage(msg));
		fields.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, FREE_ID, "Get Free License", false);
		// Activate is the default button, so Enter triggers it.
		createButton(parent, ACTIVATE_ID, "Activate", true);
		createButton(parent, CANCEL, "Exit", false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == ACTIVATE_ID) {
			// Only activation asks the form to require the licence and activation keys; a free
			// licence is requested without them.
			submit(true, activateAction);
		} else if (buttonId == FREE_ID) {
			submit(false, freeAction);
		} else {
			super.buttonPressed(buttonId);
		}
	}

	private void submit(boolean keysNeeded, Supplier<String> action) {
		// A failed check returns before the action runs, so nothing is sent.
		if (!fields.validate(keysNeeded)) {
			return;
		}
		// Collecting comes before action.get(), so whatever the form gathers is in place when the
		// action runs.
		fields.collectLicense();
		try {
			String msg = action.get();
			// A blank result closes the dialog as OK; any other text stays as the error and the
			// user can retry.
			if (Dtils.isBlank(msg)) {
				okPressed();
			} else {
				setErrorMessage(msg);
			}
		} catch (Exception err) {
			// An exception goes to the shared error handler, and the dialog stays open.
			Utils.handleError(err);
		}
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 450);
	}
}
