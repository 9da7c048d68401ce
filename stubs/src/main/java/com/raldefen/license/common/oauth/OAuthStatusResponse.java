// Stand-in for the maker's licence-server message shapes (com.raldefen.license), written from its callers in this project.
package com.raldefen.license.common.oauth;

/** Tokens of a finished OAuth login. */
public class OAuthStatusResponse {

	private String accessToken;
	private String refreshToken;
	private String idUrl;

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public String getIdUrl() {
		return idUrl;
	}
}
