// Stand-in for the maker's Google library (com.raldefen.common.gapi), written from its callers in this project.
// Google sign-in, Drive and Sheets are outside services this build does not reach: this plain stand-in lets the callers run and refuses every call to Google.
package com.raldefen.common.gapi;

/** The profile of a signed-in Google user. */
public class OauthUser {
	private String email;
	private String name;

	public String getEmail() {
		return email;
	}

	public String getName() {
		return name;
	}
}
