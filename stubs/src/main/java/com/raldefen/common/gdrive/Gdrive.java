// Stand-in for the maker's Google Drive library (com.raldefen.common.gdrive), written from its callers in this project.
// Google sign-in, Drive and Sheets are outside services this build does not reach: this plain stand-in lets the callers run and refuses every call to Google.
package com.raldefen.common.gdrive;

import com.raldefen.common.gapi.GauthService;
import com.raldefen.common.gapi.GoogleCreds;

/** Google Drive as the signed-in account sees it. */
public class Gdrive {
	private final GoogleCreds creds;

	public Gdrive(GoogleCreds creds) {
		this.creds = creds;
	}

	/** The file or folder a Drive url points at. */
	public GdriveFile getInfo(String url) {
		throw GauthService.notAvailable("Google Drive");
	}
}
