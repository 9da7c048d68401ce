/*
 * Mutable holder of the contact details and keys typed into the licence form. Each setter returns
 * the same object, so calls chain, e.g. new NewLicense().setEmail(e).setLicenseKey(k).
 */
package com.raldefen.realfire.internal.license.model;

/**
 * What the user enters to activate a licence or to ask for a new one.
 */
public class NewLicense {

	/**
	 * No value is checked or trimmed here, and each field stays null until set.
	 */
	private String firstName;
	private String lastName;
	private String email;
	private String company;
	/**
	 * Only licence activation uses the two keys; the contact fields serve a free-licence request.
	 */
	private String licenseKey;
	private String activationKey;

	public String getFirstName() {
		return firstName;
	}

	public NewLicense setFirstName(String firstName) {
		this.firstName = firstName;
		return this;
	}

	public String getLastName() {
		return lastName;
	}

	public NewLicense setLastName(String lastName) {
		this.lastName = lastName;
		return this;
	}

	public String getEmail() {
		return email;
	}

	public NewLicense setEmail(String email) {
		this.email = email;
		return this;
	}

	public String getCompany() {
		return company;
	}

	public NewLicense setCompany(String company) {
		this.company = company;
		return this;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public NewLicense setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
		return this;
	}

	public String getActivationKey() {
		return activationKey;
	}

	public NewLicense setActivationKey(String activationKey) {
		this.activationKey = activationKey;
		return this;
	}
}
