/*
 * Shows the stored license next to a form for a new one, and turns button presses into a
 * DialogResult that callers read through getResult once open returns. The license is loaded from
 * LicenseService in the constructor and again in createDialogArea. The form writes into the shared
 * licenseForm, which activate and convertToFree pass to the service. A successful server call sets
 * result to restart and closes the dialog; a failed one shows the returned message as the dialog
 * error. The Refresh button is handled by RefreshButtonListener, which calls back into
 * showLicenseText or confirmRefresh.
 */
package com.raldefen.realfire.internal.license;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.license.UserLicenseContact;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.license.model.NewLicense;
import com.raldefen.realfire.internal.restclient.UrlConstants;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.ResourceManager;

public class LicenseDialog extends BaseDialog2 {
	/**
	 * Set to LicenseService.INSTANCE; used for the activate and convert server calls.
	 */
	private LicenseService convertDialogLicense;
	/**
	 * Shared with LicenseFieldsComposite, whose collectLicense fills this same object before each
	 * server call.
	 */
	private NewLicense licenseForm = new NewLicense();
	private LicenseFieldsComposite licenseForm2;
	private LicenseInfo currentLicense;
	
	/**
	 * Stays ok unless Exit App, a confirmed refresh or a successful server call changes it.
	 */
	private DialogResult result = DialogResult.ok;
	
	public LicenseDialog(Shell shell, boolean isForce) {
		super(shell, "ReaforceLicenseDialog", isForce);
		
		setHelpUrl(UrlConstants.INSTANCE.resolve("docs:license-management"));
		convertDialogLicense = LicenseService.INSTANCE;
		currentLicense = LicenseService.INSTANCE.loadLicense();
		
		// Precondition: a stored license exists, since its contact is read straight away. The
		// contact only prefills the form; company is copied here because the fields composite has
		// no company field.
		UserLicenseContact contact = currentLicense.getContact();
		if(contact!=null) {
			licenseForm.setFirstName(contact.firstName);
			licenseForm.setLastName(contact.lastName);
			licenseForm.setEmail(contact.email);
			licenseForm.setCompany(contact.company);
		}		
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// Reloaded so that the title, the message and the buttons built later all reflect the
		// currently cached license.
		currentLicense = LicenseService.INSTANCE.loadLicense();
		
		Image image = ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/access_wizban.png");
		setTitleImage(image);
		
		Composite container = (Composite) super.createDialogArea(parent);

		Group upperComp = new Group(container, SWT.NONE);
		upperComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		upperComp.setText("Current License");
		upperComp.setLayout(new GridLayout(1, false));
		
		LicenseDetailsComposite detailsComposite = new LicenseDetailsComposite(upperComp, true);
		detailsComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
				
		Group lowerComp = new Group(container, SWT.NONE);
		lowerComp.setText("New License");
		lowerComp.setLayout(new GridLayout(1, false));
		lowerComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));

		// Validation errors from the fields are shown in this dialog's error area.
		licenseForm2 = new LicenseFieldsComposite(lowerComp, licenseForm, msg -> setErrorMessage(msg));
		licenseForm2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		setTitle(getExpiryTitle());
		setMessage(getExpiryMessage());
		
		return container;
	}
	
	private String getExpiryMessage() {
		if(currentLicense.isExpired()) {
			return "Your Realfire License has been expired. Please enter the new license to continue or you can convert to Free edition. If you are within the grace days, you should be able to continue using Realfire for 4-5 days. If you need extension, please send an email to support@vendor.example";
		} else {
			return "Your current Realfire License is shown below. You can change the license by entering new license details or can convert to Free edition.";
		}
	}
	
	private String getExpiryTitle() {
		return currentLicense.isExpired() ? "Realfire License Expired" : "Realfire License";
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Id 997 has no case in buttonPressed; the refresh work is done by RefreshButtonListener.
		createButton(parent, 997, "Refresh License", false).addSelectionListener(new RefreshButtonListener(this));
		if(!currentLicense.isFree()) {
			createButton(parent, 999, "Convert to Free", false);
		}
		
		// An expired license makes Activate the default button; otherwise Close is the default.
		// Continue for Today appears only when LicenseService.isLicensed is false, which happens
		// only when the service holds a license that reports itself as not licensed.
		if(currentLicense.isExpired()) {
			if(!LicenseService.INSTANCE.isLicensed()) {
				createButton(parent, 993, "Continue for Today", false);
			}
			createButton(parent, 994, "Buy", false);
			createButton(parent, 998, "Exit App", false);
			createButton(parent, 995, "Activate", true);
		} else {
			createButton(parent, 995, "Activate", false);
			createButton(parent, 996, "Close", true);
		}
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		// Any exception from a button action goes to Utils.handleError instead of leaving
		// buttonPressed.
		try {
			switch(buttonId) {
				case 993: closeDialog(); break;
				case 994: Utils.openUrl(UrlConstants.INSTANCE.getBuyUrl()); break;
				case 995: activate(); break;
				case 996: closeDialog(); break;
				// The result is set before closing, so the caller sees exit when it reads
				// getResult.
				case 998: result=DialogResult.exit; closeDialog(); break;
				case 999: convertToFree(); break;
			}
		} catch (Exception err) {
			Utils.handleError(err);
		}
	}
	
	final void showLicenseText() {
		Utils.showInfoWithValue("Realfire License Text", WorkspaceManager.instance.readLicenseKey());
	}
	
	final void confirmRefresh() {
		if(!Utils.askQuestion("Refresh License?",
				"Current License will be refreshed from the Server."
						+ " After refreshing, application will be restarted.\n\n" + 
						"Do you wish to continue?")) {
			return;
		}
		// The license file and the cache are cleared first; with result set to restart,
		// LicenseService.showLicenseDialog restarts the workbench.
		LicenseService.INSTANCE.removeLicense();
		result = DialogResult.restart;
		closeDialog();
	}
	
	private void closeDialog() {
		// activate and convertToFree call this from inside a Utils.runWithProgress callback, and
		// the close is routed through Utils.runInUiThread.
		Utils.runInUiThread(() -> super.okPressed());
	}
	
	protected void convertToFree() {
		// Passing false means the keys are not required; only first name, last name and email are
		// checked.
		if(!licenseForm2.validate(false)) {
			return;
		}
		// Collected before the confirmation, so a cancelled conversion still leaves the typed
		// values in licenseForm.
		licenseForm2.collectLicense();
		
		if(!Utils.askQuestion("Convert to Free edition?",
				"Free edition comes with limitations on various features."
						+ " Data associated with those features, which are not available"
						+ " in Free edition or exceeding the limits, would be deleted."
						+ " For example., Execution History or Saved Scripts etc.,\n\n"
						+ "If you would like to keep a copy of those items,"
						+ " please take a backup of [~/.realfire] folder before"
						+ " converting to Free edition.\n\n"
						+ "Are you sure you want to convert to Free edition?\n\n"
						+ "Note: After convertion, application will be restarted.")) {
			return;
		}
		
		Utils.runChecked(() -> {
			Utils.runWithProgress("Converting to Free license", -1, monitor -> {
				// A blank return means success, because requestNewLicense returns null after
				// saving the response; anything else is the server's message.
				String msg = convertDialogLicense.requestNewLicense(licenseForm);
				if(Dtils.isBlank(msg)) {
					result=DialogResult.restart;
					closeDialog();
				} else {
					setErrorMessage(msg);
				}
			});
		});
	}
	
	protected void activate() {
		// Passing true also requires both keys, and asks again if the key equals the current one.
		if(!licenseForm2.validate(true)) {
			return;
		}
		
		if(!Utils.askQuestion("Activate New License?",
				"New License will be activated."
						+ " After activation, application will be restarted.\n\n" + 
						"Do you wish to continue?")) {
			return;
		}		
		// Collected only after the user confirms, right before the values go to activateLicense.
		licenseForm2.collectLicense();
		
		Utils.runChecked(() -> {
			Utils.runWithProgress("Activating License", -1, monitor -> {
				// A null return means the new license was saved; the dialog then closes with
				// restart.
				String msg = convertDialogLicense.activateLicense(licenseForm);
				if(Dtils.isBlank(msg)) {
					result=DialogResult.restart;
					closeDialog();
				} else {
					setErrorMessage(msg);
				}
			});
		});
	}
	
	/**
	 * The dialog opens at 700 by 500 pixels.
	 */
	@Override
	protected Point getRfeInitialSize() {
		return new Point(700, 500);
	}
	
	/**
	 * Read by LicenseService after open returns, to decide whether to restart, exit or continue.
	 */
	public DialogResult getResult() {
		return result;
	}
}
