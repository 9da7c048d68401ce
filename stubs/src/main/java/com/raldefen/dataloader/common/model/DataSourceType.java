// Stand-in for the maker's data-loader library (com.raldefen.dataloader), written from its callers in this project.
package com.raldefen.dataloader.common.model;

/** Kind of source a step reads or writes; the name is the scheme of its url. */
public enum DataSourceType {
	file("File"), sfdc("Salesforce"), gsheet("Google Sheet");

	private final String label;

	DataSourceType(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public boolean isFile() {
		return this == file;
	}

	public boolean isSfdc() {
		return this == sfdc;
	}

	public boolean isGsheet() {
		return this == gsheet;
	}

	/** Only Salesforce describes its fields with types. */
	public boolean isSupportsTypedFields() {
		return this == sfdc;
	}

	static DataSourceType of(String scheme) {
		for (DataSourceType t : values()) {
			if (t.name().equalsIgnoreCase(scheme)) {
				return t;
			}
		}
		return null;
	}
}
