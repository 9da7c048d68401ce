// Stand-in for the maker's Salesforce library (com.raldefen.common.sfdc), written from its callers in this project.
package com.raldefen.common.sfdc.model;

import com.raldefen.common.core.model.FieldType;

/** Salesforce field data types, by the code the describe calls give. */
public enum SfdcFieldType {
	string, textarea, boolean_, int_, long_, double_, currency, percent, date, datetime, time, picklist,
	multipicklist, combobox, id, reference, email, phone, url, base64, address, location, encryptedstring,
	anyType;

	public String getCode() {
		return name().endsWith("_") ? name().substring(0, name().length() - 1) : name();
	}

	/** The type of that code, ignoring case; null for a blank or unknown code. */
	public static SfdcFieldType fromCode(String code) {
		for (SfdcFieldType t : values()) {
			if (t.getCode().equalsIgnoreCase(code)) {
				return t;
			}
		}
		return null;
	}

	/** The generic field type of the same code; string for null. */
	public static FieldType toDataFieldType(SfdcFieldType type) {
		return type == null ? FieldType.string : FieldType.fromCode(type.getCode());
	}
}
