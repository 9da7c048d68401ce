// Stand-in for the maker's licence-server message shapes (com.raldefen.license), written from its callers in this project.
package com.raldefen.license.common.license;

/** The licence server's answer: whether it granted a licence, and the licence as stored text. */
public class LicenseResponse {

	private boolean valid;
	private boolean notFound;
	private String message;
	private String license;

	public boolean isValid() {
		return valid;
	}

	public boolean isNotFound() {
		return notFound;
	}

	public String getMessage() {
		return message;
	}

	public String getLicense() {
		return license;
	}
}
