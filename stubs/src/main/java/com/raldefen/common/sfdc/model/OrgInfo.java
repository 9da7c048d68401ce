// Stand-in for the maker's Salesforce library (com.raldefen.common.sfdc), written from its callers in this project.
package com.raldefen.common.sfdc.model;

/** The Organization record of an org. */
public class OrgInfo {
	private String id;
	private String name;
	private String instance;
	private String namespace;
	private String orgType;
	private String timezoneId;
	private String defaultLocaleId;
	private String languageLocaleId;
	private boolean readonly;
	private boolean sandbox;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setInstance(String instance) {
		this.instance = instance;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getOrgType() {
		return orgType;
	}

	public void setOrgType(String orgType) {
		this.orgType = orgType;
	}

	public String getTimezoneId() {
		return timezoneId;
	}

	public void setTimezoneId(String timezoneId) {
		this.timezoneId = timezoneId;
	}

	public void setDefaultLocaleId(String defaultLocaleId) {
		this.defaultLocaleId = defaultLocaleId;
	}

	public void setLanguageLocaleId(String languageLocaleId) {
		this.languageLocaleId = languageLocaleId;
	}

	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	public void setSandbox(boolean sandbox) {
		this.sandbox = sandbox;
	}
}
