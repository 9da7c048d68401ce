/*
 * Builds the new-license form and moves data between its text fields and a NewLicense owned by the
 * caller. The constructor fills the fields from that NewLicense, falling back to the stored
 * contact. validate checks the fields in order and reports the first problem through the error
 * callback. collectLicense copies the text back into the same NewLicense object.
 */
package com.raldefen.realfire.internal.license;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.license.UserLicenseContact;
import com.raldefen.realfire.internal.license.model.NewLicense;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class LicenseFieldsComposite extends Composite {
	private Text firstNameText;
	private Text lastNameText;
	private Text emailText;
	private Text licenseKeyText;
	private Text activationKeyText;
	
	private Consumer<String> errorHandler;
	/**
	 * The same instance the caller holds, so the writes in collectLicense are visible to the
	 * caller even without using its return value.
	 */
	private NewLicense license;

	/**
	 * Create the composite.
	 */
	public LicenseFieldsComposite(Composite parent, NewLicense license, Consumer<String> errorHandler) {
		super(parent, SWT.NONE);
		
		this.license = license;
		this.errorHandler = errorHandler;
		// Four columns: first and last name share one row as two label/text pairs, while email,
		// license key and activation key each span the three columns after their label.
		setLayout(new GridLayout(4, false));
		
		Label label = new Label(this, SWT.NONE);
		label.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
		label.setText("First Name");
		
		firstNameText = new Text(this, SWT.BORDER);
		firstNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label label_1 = new Label(this, SWT.NONE);
		label_1.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
		label_1.setText("Last Name");
		
		lastNameText = new Text(this, SWT.BORDER);
		lastNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label label_2 = new Label(this, SWT.NONE);
		label_2.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
		label_2.setText("Email");
		
		emailText = new Text(this, SWT.BORDER);
		emailText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		
		Label licenseKeyLabel = new Label(this, SWT.NONE);
		licenseKeyLabel.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
		licenseKeyLabel.setText("License Key");
		
		licenseKeyText = new Text(this, SWT.BORDER);
		licenseKeyText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		
		Label label_4 = new Label(this, SWT.NONE);
		label_4.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
		label_4.setText("Activation Key");
		
		activationKeyText = new Text(this, SWT.BORDER);
		activationKeyText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		populateFields();
	}

	private void populateFields() {
		// With no NewLicense the fields stay empty.
		if(license==null) {
			return;
		}
		
		LicenseInfo licInfo = LicenseService.INSTANCE.loadLicense();
		UserLicenseContact contact = null;
		
		// With no stored license or no contact, an empty contact is used so the fallbacks below
		// can read its default fields.
		if(licInfo != null && licInfo.getContact() != null) {
			contact = licInfo.getContact();
		} else {
			contact = new UserLicenseContact();
		}
		
		// A non-blank form value wins over the stored contact; for example, a blank first name in
		// the form with a stored first name shows the stored one. emptyIfNull keeps null away from
		// setText, which SWT rejects.
		firstNameText.setText(Dtils.emptyIfNull(Dtils.firstNotBlank(license.getFirstName(), contact.firstName)));
		lastNameText.setText(Dtils.emptyIfNull(Dtils.firstNotBlank(license.getLastName(), contact.lastName)));
		emailText.setText(Dtils.emptyIfNull(Dtils.firstNotBlank(license.getEmail(), contact.email)));
		// The keys come only from the form, never from the stored license.
		licenseKeyText.setText(Dtils.emptyIfNull(license.getLicenseKey()));
		activationKeyText.setText(Dtils.emptyIfNull(license.getActivationKey()));
	}
	
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
	
	/**
	 * Returns false at the first failing check, so each call reports at most one error message.
	 */
	public boolean validate(boolean isRequireKeys) {
		if(!Utils.checkTextNotBlank(errorHandler, firstNameText, "Please enter First Name")) {
			return false;
		}
		if(!Utils.checkTextNotBlank(errorHandler, lastNameText, "Please enter Last Name")) {
			return false;
		}
		if(!Utils.checkTextNotBlank(errorHandler, emailText, "Please enter Email")) {
			return false;
		}
		if(isRequireKeys) {
			if(!Utils.checkTextNotBlank(errorHandler, licenseKeyText, "Please enter License Key")) {
				return false;
			}
			if(!Utils.checkTextNotBlank(errorHandler, activationKeyText, "Please enter Activation Key")) {
				return false;
			}
			// The trimmed key is compared with the stored key. With no stored license,
			// getLicenseKey returns null, equals is false and no question is asked. Declining the
			// question fails validation without an error message.
			if (licenseKeyText.getText().trim().equals(LicenseService.INSTANCE.getLicenseKey())) {
				if (!Utils.askQuestion("Same as current License Key",
						"New License Key is same as current License Key."
							+ " Are you sure you want to continue activating it?")) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Text is copied untrimmed. Company is not a field here, so whatever the NewLicense already
	 * holds for it is kept.
	 */
	public NewLicense collectLicense() {
		license.setFirstName(firstNameText.getText());
		license.setLastName(lastNameText.getText());
		license.setEmail(emailText.getText());
		license.setLicenseKey(licenseKeyText.getText());
		license.setActivationKey(activationKeyText.getText());
		return license;
	}
	
	/**
	 * lockFields and unlockFields cover the same five fields.
	 */
	public void lockFields() {
		Utils.disableControls(new Control[]{firstNameText, lastNameText, licenseKeyText, emailText, activationKeyText});
	}

	public void unlockFields() {
		Utils.enableControls(firstNameText, lastNameText, licenseKeyText, emailText, activationKeyText);
	}
	
	@Override
	public boolean setFocus() {
		// Focus goes to the first-name field.
		return firstNameText.setFocus();
	}
}
