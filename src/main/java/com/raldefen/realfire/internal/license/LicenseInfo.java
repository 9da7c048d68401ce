package com.raldefen.realfire.internal.license;

import com.raldefen.license.common.license.LicensedProduct;
import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.license.common.license.UserLicense;
import com.raldefen.license.common.license.UserLicenseContact;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.io.File;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Read-only view of the licence the server issued and the workspace stores. How old the stored
 * copy is comes from the licence file's time, which every applied server answer renews.
 */
public class LicenseInfo {

	/** A stored licence older than this is checked with the server again. */
	private static final long REFRESH_HOURS = 24;
	/** A stored licence older than this is no longer trusted without the server. */
	private static final long OUTDATED_DAYS = 7;

	public enum LicenseType {
		free("Free"), trial("Trial"), paid("Paid"), subscription("Subscription");

		private final String name;

		LicenseType(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	private final UserLicense license;
	private final long storedAt;

	public LicenseInfo(UserLicense license) {
		this.license = license;
		File file = new File(WorkspaceManager.instance.getLicenseFilePath());
		this.storedAt = file.exists() ? file.lastModified() : System.currentTimeMillis();
	}

	/** A licence needs its key and at least one licensed product. */
	public boolean isValid() {
		return StringUtils.isNotBlank(license.licenseKey) && !getProducts().isEmpty();
	}

	public boolean needsRefresh() {
		return System.currentTimeMillis() - storedAt > ChronoUnit.HOURS.getDuration().toMillis() * REFRESH_HOURS;
	}

	public boolean isOutdated() {
		return System.currentTimeMillis() - storedAt > ChronoUnit.DAYS.getDuration().toMillis() * OUTDATED_DAYS;
	}

	/** A licence without an expiry date never expires. */
	public boolean isExpired() {
		return license.expiryDate != null && license.expiryDate.isBefore(ZonedDateTime.now());
	}

	public boolean isLicensed() {
		return !isExpired();
	}

	/** Whole days left until expiry; negative once expired. */
	public int getDaysToExpire() {
		if (license.expiryDate == null) {
			return Integer.MAX_VALUE;
		}
		return (int) ChronoUnit.DAYS.between(ZonedDateTime.now(), license.expiryDate);
	}

	public boolean isTrial() {
		return license.trial;
	}

	public boolean isSubscription() {
		return license.subscription;
	}

	/** Not a trial, and no product licensed above the free edition. */
	public boolean isFree() {
		return !isTrial() && getProducts().stream().allMatch(p -> p.edition == null || p.edition == ProductEdition.free);
	}

	public boolean isPaid() {
		return !isTrial() && !isFree();
	}

	public LicenseType getLicenseType() {
		if (isTrial()) {
			return LicenseType.trial;
		}
		if (isSubscription()) {
			return LicenseType.subscription;
		}
		return isFree() ? LicenseType.free : LicenseType.paid;
	}

	public List<LicensedProduct> getProducts() {
		return license.products == null ? new ArrayList<>() : license.products;
	}

	public List<LicensedProduct> getLicensedProducts() {
		return getProducts();
	}

	public String getLicenseKey() {
		return license.licenseKey;
	}

	public String getMessage() {
		return license.message;
	}

	public ZonedDateTime getExpiryDate() {
		return license.expiryDate;
	}

	public ZonedDateTime getRenewalDate() {
		return license.renewalDate;
	}

	public UserLicenseContact getContact() {
		return license.contact;
	}

	public UserLicenseContact getLicensedTo() {
		return license.contact;
	}

	public UserLicenseContact getActivatedTo() {
		return license.activatedTo;
	}

	/** True when nobody else activated it: no activation contact, or the licensee's own e-mail. */
	public boolean isActivatedByLicensee() {
		return license.activatedTo == null || license.contact == null
				|| StringUtils.equalsIgnoreCase(license.activatedTo.email, license.contact.email);
	}
}
