package com.raldefen.realfire.internal.workspace.model;

/**
 * The stored licence file: the licence as the server encoded it.
 */
public class LicenseFile {

	private String license;

	public String getLicense() {
		return license;
	}

	public LicenseFile setLicense(String license) {
		this.license = license;
		return this;
	}
}
