/*
 * A read-only summary panel for the current license, built entirely in the constructor as label
 * and text pairs in a two-column grid. It loads the license once from LicenseService and passes it
 * to small private formatters that turn contacts, dates, products and license type into display
 * strings. Rows for the activation contact, license key, expiry and message appear only when the
 * license state calls for them, so the row count varies. Nothing in the panel refreshes it after
 * construction.
 */
package com.raldefen.realfire.internal.license;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.license.UserLicense;
import com.raldefen.license.common.license.UserLicenseContact;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class LicenseDetailsComposite extends Composite {

	private Text productsText;

	public LicenseDetailsComposite(Composite parent, boolean showMessage) {
		super(parent, SWT.NONE);

		Composite composite = this;
		setLayout(new GridLayout(2, false));

		// When loadLicense yields null, a LicenseInfo around an empty UserLicense is used instead,
		// so later calls on info run on a non-null object.
		LicenseInfo info = Dtils.firstNotNull(LicenseService.INSTANCE.loadLicense(), new LicenseInfo(new UserLicense()));

		Label label = new Label(composite, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("Licensed To");

		Text littext = new Text(composite, SWT.READ_ONLY);
		littext.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 1, 1));
		littext.setBackground(UIResources.getColorWidgetBg());
		littext.setEditable(false);
		// setTextSafe is used here because getLicensedTo returns null when no contact is set.
		Utils.setTextSafe(littext, getLicensedTo(info));

		// The Activated To row is shown only when the license was not activated by the licensee.
		if (!info.isActivatedByLicensee()) {
			label = new Label(composite, SWT.NONE);
			label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			label.setText("Activated To");

			littext = new Text(composite, SWT.READ_ONLY);
			littext.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 1, 1));
			littext.setBackground(UIResources.getColorWidgetBg());
			littext.setEditable(false);
			Utils.setTextSafe(littext, getActivatedTo(info));
		}

		label = new Label(composite, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("License Type");

		littext = new Text(composite, SWT.READ_ONLY);
		littext.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 1, 1));
		littext.setEditable(false);
		littext.setBackground(UIResources.getColorWidgetBg());
		Utils.setTextSafe(littext, getLicenseType(info));

		// Only paid and subscription licenses show a key row.
		if (info.isPaid() || info.isSubscription()) {
			label = new Label(composite, SWT.NONE);
			label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			label.setText("License Key");

			littext = new Text(composite, SWT.READ_ONLY);
			littext.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 1, 1));
			littext.setEditable(false);
			littext.setBackground(UIResources.getColorWidgetBg());
			Utils.setTextSafe(littext, getLicenseKey(info));
		}

		label = new Label(this, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("Products");

		productsText = new Text(this, SWT.READ_ONLY);
		productsText.setEditable(false);
		productsText.setBackground(UIResources.getColorWidgetBg());
		productsText.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 1, 1));
		// Plain setText is enough because getProductsText always returns a string, empty when no
		// products are licensed.
		productsText.setText(getProductsText(info));

		// Expired licenses get no expiry row; for the rest the label reads Renews on or Expires
		// on, matching the date that getExpiryText picks.
		if (!info.isExpired()) {
			label = new Label(composite, SWT.NONE);
			label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			label.setText(getExpiryLabel(info));

			littext = new Text(composite, SWT.READ_ONLY);
			littext.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 1, 1));
			littext.setBackground(UIResources.getColorWidgetBg());
			littext.setText(getExpiryText(info));
		}

		String message = getMessage(info);
		// The message row needs both the caller's showMessage flag and non-blank text.
		if (showMessage && StringUtils.isNotBlank(message)) {
			label = new Label(composite, SWT.NONE);
			label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			label.setText("Message");

			littext = new Text(composite, SWT.READ_ONLY);
			littext.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 1, 1));
			littext.setBackground(UIResources.getColorWidgetBg());
			littext.setEditable(false);
			littext.setText(message);
		}
	}

	private String getExpiryLabel(LicenseInfo info) {
		if (info.isExpired()) {
			return "Expired on";
		} else if (info.getRenewalDate() != null) {
			return "Renews on";
		} else {
			return "Expires on";
		}
	}

	private String getMessage(LicenseInfo info) {
		return info != null ? info.getMessage() : null;
	}

	private String getLicenseKey(LicenseInfo info) {
		if (info == null) {
			return null;
		}

		return info.getLicenseKey();
	}

	private String getLicenseType(LicenseInfo info) {
		if (info != null && info.getLicenseType() != null) {
			return info.getLicenseType().getName();
		}

		return null;
	}

	private String getProductsText(LicenseInfo info) {
		// Each entry becomes product name, space, edition name, joined by commas with no spaces,
		// e.g. product A edition Pro plus product B edition Std gives "A Pro,B Std".
		return info.getLicensedProducts().stream()
				.map(l -> new StringBuilder(String.valueOf(l.product.getName())).append(" ").append(l.edition.getName()).toString())
				.collect(Collectors.joining(","));
	}

	private String getLicensedTo(LicenseInfo info) {
		if (info != null && info.getLicensedTo() != null) {
			return formatContact(info.getLicensedTo());
		}

		return null;
	}

	private String getActivatedTo(LicenseInfo info) {
		if (info != null && info.getActivatedTo() != null) {
			return formatContact(info.getActivatedTo());
		}

		return null;
	}

	private String formatContact(UserLicenseContact contact) {
		String str = null;
		// Equal first and last names ignoring case print once, so Ann and ann give "Ann"; Ann, Lee
		// and company X give "Ann Lee (X)".
		if (contact.firstName.equalsIgnoreCase(contact.lastName)) {
			str = contact.firstName;
		} else {
			str = contact.firstName + " " + contact.lastName;
		}

		if (StringUtils.isNotBlank(contact.company)) {
			str += " (" + contact.company + ")";
		}

		return str;
	}

	private String getExpiryText(LicenseInfo info) {
		// The renewal date takes priority over the expiry date, the same order getExpiryLabel uses
		// to choose its label.
		if (info.getRenewalDate() != null) {
			return formatDate(info.getRenewalDate());
		} else if (info.getExpiryDate() == null) {
			return "<no expiry date>";
		} else {
			return formatDate(info.getExpiryDate());
		}
	}

	private String formatDate(ZonedDateTime date) {
		// Whole days from today's local date to the target date; a diff of -3 renders as "3 days
		// ago", and 0 as "0 days from now".
		Long diff = ChronoUnit.DAYS.between(LocalDate.now(), date);
		String daysFormatted = (diff < 0) ? (Math.abs(diff) + " days ago") : (diff + " days from now");
		return Utils.formatMediumDate(date) + " (" + daysFormatted + ")";
	}

	@Override
	protected void checkSubclass() {
	}

}
