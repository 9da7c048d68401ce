package com.raldefen.realfire.internal.compareusers;

import com.raldefen.realfire.internal.usersmgmt.model.SetupEntityType;

/**
 * What the users are compared on: their own fields, object and field access, system permissions,
 * setup entities granted through SetupEntityAccess, or tab settings.
 */
public enum ItemType {
	details("Details", null), objects("Objects", null), fields("Fields", null), SystemPerms("System Permissions", null),
	CustomPermission("Custom Permissions", SetupEntityType.CustomPermission), ApexClass("Apex Classes", SetupEntityType.ApexClass),
	ApexPage("VF Pages", SetupEntityType.ApexPage), ConnectedApplication("Connected Apps", SetupEntityType.ConnectedApplication),
	ExternalDataSource("External Data Sources", SetupEntityType.ExternalDataSource),
	ExternalSocialAccount("External Social Accounts", SetupEntityType.ExternalSocialAccount),
	NamedCredential("Named Credentials", SetupEntityType.NamedCredential), Network("Communities", SetupEntityType.Network),
	Tabs("Tabs", null);

	private final String label;
	private final SetupEntityType setupEntityType;

	ItemType(String label, SetupEntityType setupEntityType) {
		this.label = label;
		this.setupEntityType = setupEntityType;
	}

	public String getLabel() {
		return label;
	}

	public SetupEntityType getSetupEntityType() {
		return setupEntityType;
	}

	/**
	 * The access of a user no entry grants anything: none for objects and fields, nothing for
	 * details, not granted for the rest.
	 */
	public Object getDefaultValue() {
		switch (this) {
		case details:
			return null;
		case objects:
		case fields:
			return "";
		default:
			return Boolean.FALSE;
		}
	}

	/**
	 * Items that are either assigned to a user or not: system permissions and setup entities.
	 */
	public boolean isAssignable() {
		return this == SystemPerms || setupEntityType != null;
	}

	/**
	 * Every type but details is granted through Profiles and Permission Sets.
	 */
	public boolean hasAccessSource() {
		return this != details;
	}
}
