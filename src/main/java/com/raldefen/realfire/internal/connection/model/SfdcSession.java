package com.raldefen.realfire.internal.connection.model;

import com.raldefen.common.sfdc.model.OrgType;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A logged-in session: ids, user details and the endpoint URLs the API clients call. The clients
 * keep this object, so a new login is copied into it with setNewSession.
 */
@Accessors(chain = true)
@Getter
@Setter
public class SfdcSession {

	private String sessionId;
	private String userId;
	private String orgId;
	private String username;
	private String firstName;
	private String lastName;
	private String email;
	private String userType;
	private OrgType orgType;
	private String version;
	private String serverUrl;
	private String partnerUrl;
	private String restUrl;
	private String toolingRestUrl;
	private String toolingSoapUrl;
	private boolean hasMetadataApiAccess;

	public SfdcSession setNewSession(SfdcSession s) {
		this.sessionId = s.sessionId;
		this.userId = s.userId;
		this.orgId = s.orgId;
		this.username = s.username;
		this.firstName = s.firstName;
		this.lastName = s.lastName;
		this.email = s.email;
		this.userType = s.userType;
		this.orgType = s.orgType;
		this.version = s.version;
		this.serverUrl = s.serverUrl;
		this.partnerUrl = s.partnerUrl;
		this.restUrl = s.restUrl;
		this.toolingRestUrl = s.toolingRestUrl;
		this.toolingSoapUrl = s.toolingSoapUrl;
		this.hasMetadataApiAccess = s.hasMetadataApiAccess;
		return this;
	}
}
