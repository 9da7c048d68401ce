/*
 * Holds one connection's settings and its org and user details. Lombok generates chained getters
 * and setters, each setter returning this. Two configs are equal when their ids match, so editing
 * any other field keeps the same identity in sets and maps.
 */
package com.raldefen.realfire.ui.model;

import com.raldefen.common.sfdc.model.OrgType;

import java.util.Date;
import java.util.Objects;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The stored settings of one connection (its connection.json). The secrets are written and read
 * only by ConnectionService, which keeps them encrypted.
 */
@Accessors(chain = true)
@Getter
@Setter
public class ConnectionConfig {

	/**
	 * Each new config gets a random UUID; equality and hashing rest on this value alone.
	 */
	private String id = UUID.randomUUID().toString();
	private String name;
	private String username;
	private AuthType authType;
	private OrgType orgType;
	private String version;
	private String idUrl;
	private String color;
	private int sortOrder;
	private Integer usageLimit;
	private boolean readonly;
	private boolean hidden;
	private boolean confirmDatagridSaves;
	private boolean confirmDataloads;
	private boolean confirmDeployments;
	private Date lastConnectTime;

	private String orgId;
	private String orgName;
	private String orgTypeString;
	private String namespace;
	private String timezone;
	private String instanceUrl;
	private String userId;
	private String userName;
	private String userEmail;
	private String userType;

	/**
	 * No getters or setters are generated for the password or the two tokens, so this class
	 * exposes no accessors for them.
	 */
	@Getter(AccessLevel.NONE)
	@Setter(AccessLevel.NONE)
	private String password, accessToken, refreshToken;

	// Lombok makes no accessors for username and userName: their names differ only in case.
	public String getUsername() {
		return username;
	}

	public ConnectionConfig setUsername(String username) {
		this.username = username;
		return this;
	}

	public String getUserName() {
		return userName;
	}

	public ConnectionConfig setUserName(String userName) {
		this.userName = userName;
		return this;
	}

	public boolean isOAuth() {
		// False when authType is null, as for a config whose auth type was never set.
		return authType == AuthType.oauth;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ConnectionConfig && Objects.equals(id, ((ConnectionConfig) obj).id);
	}

	@Override
	public String toString() {
		// Shows the name, which may be null.
		return name;
	}
}
