// Stand-in for the maker's Google library (com.raldefen.common.gapi), written from its callers in this project.
// Google sign-in, Drive and Sheets are outside services this build does not reach: this plain stand-in lets the callers run and refuses every call to Google.
package com.raldefen.common.gapi;

import com.google.api.client.auth.oauth2.Credential;

/** The signed-in Google account of a data account and its OAuth credential. */
public class GoogleCreds {
	private final String email;
	private final Credential credential;

	public GoogleCreds(String email, Credential credential) {
		this.email = email;
		this.credential = credential;
	}

	@Override
	public String toString() {
		return email + (credential == null ? " (not signed in)" : "");
	}
}
