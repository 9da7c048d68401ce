package com.raldefen.realfire.internal.usersmgmt.model;

/**
 * The SetupEntityAccess.SetupEntityType values. The constant name is the sObject queried for the
 * entities, with its name, namespace and label fields; TabSet has no queryable sObject.
 */
public enum SetupEntityType {
	ApexClass("Apex Class", "Apex Classes", "Name", "NamespacePrefix", null),
	ApexPage("VF Page", "VF Pages", "Name", "NamespacePrefix", "MasterLabel"),
	ConnectedApplication("Connected App", "Connected Apps", "Name", null, null),
	CustomPermission("Custom Permission", "Custom Permissions", "DeveloperName", "NamespacePrefix", "MasterLabel"),
	ExternalDataSource("External Data Source", "External Data Sources", "DeveloperName", "NamespacePrefix", "MasterLabel"),
	ExternalSocialAccount("External Social Account", "External Social Accounts", "Username", null, null),
	NamedCredential("Named Credential", "Named Credentials", "DeveloperName", "NamespacePrefix", "MasterLabel"),
	Network("Community", "Communities", "Name", null, null),
	TabSet("App", "Apps", null, null, null);

	private final String label;
	private final String pluralLabel;
	private final String nameField;
	private final String namespaceField;
	private final String labelField;

	SetupEntityType(String label, String pluralLabel, String nameField, String namespaceField, String labelField) {
		this.label = label;
		this.pluralLabel = pluralLabel;
		this.nameField = nameField;
		this.namespaceField = namespaceField;
		this.labelField = labelField;
	}

	public String getLabel() {
		return label;
	}

	public String getPluralLabel() {
		return pluralLabel;
	}

	public String getNameField() {
		return nameField;
	}

	public String getNamespaceField() {
		return namespaceField;
	}

	public String getLabelField() {
		return labelField;
	}

	/**
	 * The section of a profile/permset setup page that lists this type, its "?s=" parameter.
	 */
	public String getSfdcUIPageName() {
		return this == CustomPermission ? "CustomPermissions" : name() + "Access";
	}
}
