/*
 * Typed accessors over one SettingsStore whose file path comes from the workspace's app settings
 * path. Each getter reads one key, and each setter writes one key and saves the whole file at
 * once. Boolean flags read as false when their key is missing, because getBoolean parses null as
 * false. String values such as the salt, the verification value and the contact fields come back
 * null until they are set.
 */
package com.raldefen.realfire.internal.settings;

import com.raldefen.realfire.internal.workspace.WorkspaceManager;

/**
 * The application's own settings: which licence expiry notices were shown, the master password's
 * salt and check value, the user's contact details and start-up flags.
 */
public class LicenseSettings extends SettingsStore {

	/**
	 * The only instance, since the constructor is private, so every read and write shares one
	 * cached map.
	 */
	public static final LicenseSettings instance = new LicenseSettings();

	private LicenseSettings() {
		// Passed as a supplier, so the path is looked up on each access rather than when the class
		// loads.
		super(() -> WorkspaceManager.instance.getAppSettingsPath());
	}

	public boolean isExpiryNoticeOneDayShown() {
		return getBoolean("expiryNoticeOneDayShown");
	}

	public void setExpiryNoticeOneDayShown(boolean shown) {
		set("expiryNoticeOneDayShown", shown);
	}

	public boolean isExpiryNoticeSevenDaysShown() {
		return getBoolean("expiryNoticeSevenDaysShown");
	}

	public void setExpiryNoticeSevenDaysShown(boolean shown) {
		set("expiryNoticeSevenDaysShown", shown);
	}

	public boolean isExpiryNoticeFifteenDaysShown() {
		return getBoolean("expiryNoticeFifteenDaysShown");
	}

	public void setExpiryNoticeFifteenDaysShown(boolean shown) {
		set("expiryNoticeFifteenDaysShown", shown);
	}

	public boolean isExpiryNoticeThirtyDaysShown() {
		return getBoolean("expiryNoticeThirtyDaysShown");
	}

	public void setExpiryNoticeThirtyDaysShown(boolean shown) {
		set("expiryNoticeThirtyDaysShown", shown);
	}

	/** An edition to run as; LicenseService accepts it only when the licence covers it. */
	public String getEditionOverride() {
		// Null when unset; there is no setter, so the value can come only from the file.
		return getString("editionOverride");
	}

	public String getSalt() {
		// Null until setSalt stores a value.
		return getString("salt");
	}

	public void setSalt(String salt) {
		set("salt", salt);
	}

	public String getVerification() {
		return getString("verification");
	}

	public void setVerification(String verification) {
		set("verification", verification);
	}

	public String getFirstName() {
		return getString("firstName");
	}

	public void setFirstName(String firstName) {
		set("firstName", firstName);
	}

	public String getLastName() {
		return getString("lastName");
	}

	public void setLastName(String lastName) {
		set("lastName", lastName);
	}

	public String getEmail() {
		return getString("email");
	}

	public void setEmail(String email) {
		set("email", email);
	}

	public boolean isFontLoaded() {
		// False until setFontLoaded(true) is saved.
		return getBoolean("fontLoaded");
	}

	public void setFontLoaded(boolean loaded) {
		set("fontLoaded", loaded);
	}
}
