// Stand-in for the maker's Google library (com.raldefen.common.gapi), written from its callers in this project.
// Google sign-in, Drive and Sheets are outside services this build does not reach: this plain stand-in lets the callers run and refuses every call to Google.
package com.raldefen.common.gapi;

import java.io.File;

import org.apache.commons.io.FileUtils;

import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.http.HttpTransport;
import com.raldefen.common.core.exception.BusinessException;

/** Google sign-in of data accounts; credentials would be kept per account id under the directory. */
public class GauthService {
	private final File dir;

	public GauthService(File dir, HttpTransport transport) {
		this.dir = dir;
	}

	/** The refusal every call to a Google service gets. */
	public static BusinessException notAvailable(String service) {
		return new BusinessException(service + " is an outside service that this build of the application does not reach");
	}

	public GoogleCreds getCredentials(String email, String accountId) {
		throw notAvailable("Google sign-in");
	}

	/** The signed-in user of the account; null, as no account can be signed in. */
	public OauthUser getUserInfo(String accountId) {
		return null;
	}

	public void clearCredentials(String accountId) {
		FileUtils.deleteQuietly(new File(dir, accountId));
	}

	public Object oauthInit(String accountId, LocalServerReceiver receiver) {
		throw notAvailable("Google sign-in");
	}

	public void refreshAccessToken(String accountId) {
		throw notAvailable("Google sign-in");
	}
}
