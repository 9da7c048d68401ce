package com.raldefen.realfire.internal.connection.model;

import com.raldefen.license.common.oauth.OAuthStatusResponse;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Result of an interactive OAuth login: the tokens granted and the session opened with them.
 */
@Accessors(chain = true)
@Getter
@Setter
public class OAuthInitResponse {

	private OAuthStatusResponse oauthStatus;
	private SfdcSession loginResponse;
}
