// Stand-in for the maker's Salesforce library (com.raldefen.common.sfdc), written from its callers in this project.
package com.raldefen.common.sfdc.model;

/** The field group of a SOSL IN clause. */
public enum SoslSearchFieldsType {
	all_fields, name_fields, email_fields, phone_fields;

	/** The SOSL keyword, e.g. "ALL FIELDS". */
	public String getSoslKeyword() {
		return name().replace('_', ' ').toUpperCase();
	}
}
