package com.raldefen.realfire.internal.prosetgroups.model;

import com.raldefen.realfire.internal.connection.SalesforceConnection;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A profile or permission set of one connection. id is the Profile Id for profiles and the
 * PermissionSet Id otherwise; permsetId is always the PermissionSet Id (the ParentId of
 * ObjectPermissions, FieldPermissions and SetupEntityAccess rows).
 */
@Getter
@Setter
@Accessors(chain = true)
public class Proset {
	private transient SalesforceConnection connection;
	private String id;
	private String permsetId;
	private String name;
	private String label;
	private ProsetType type;
	private String license;
	private boolean custom;
	private String namespace;
	private String description;
	private Integer assignedUsers;
	private String createdBy;
	private Date createdDate;
	private String modifiedBy;
	private Date modifiedDate;

	public String getConnectionId() {
		return connection == null ? null : connection.getId();
	}

	public boolean isProfile() {
		return type == ProsetType.profile;
	}

	public boolean isPermset() {
		return type == ProsetType.permset;
	}

	/**
	 * The System Administrator profile: its label reads "Admin".
	 */
	public boolean isSystemAdmin() {
		return isProfile() && "Admin".equals(label);
	}

	public String getUILabel() {
		return label + " (" + (connection == null ? "" : connection.getName()) + ")";
	}
}
