// Stand-in for the maker's shared library (com.raldefen.common), written from its callers in this project.
package com.raldefen.common.core.model;

/** Data type of a field; the code is the name without a trailing underscore, as Salesforce spells it. */
public enum FieldType {
	string, textarea, boolean_, int_, long_, double_, currency, percent, date, datetime, time, picklist,
	multipicklist, combobox, id, reference, email, phone, url, base64, address, location, encryptedstring,
	anyType;

	public String getCode() {
		return name().endsWith("_") ? name().substring(0, name().length() - 1) : name();
	}

	/** The type whose code equals the given one, ignoring case; IllegalArgumentException for none. */
	public static FieldType fromCode(String code) {
		for (FieldType t : values()) {
			if (t.getCode().equalsIgnoreCase(code)) {
				return t;
			}
		}
		throw new IllegalArgumentException("Unknown field type [" + code + "]");
	}
}
