/*
 * Holds one field whose access is compared, with a display label built from its label and full
 * name.
 */
package com.raldefen.realfire.internal.compareprosets.fields.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A field listed by the FieldPermissions.Field picklist; fullName is "Object.Field".
 */
@Getter
@Setter
@Accessors(chain = true)
public class SecurityField {
	private String fullName;
	private String name;
	private String label;
	private String sobjectName;
	private String sobjectLabel;
	private boolean readonly;

	public String getUILabel() {
		// A null label falls back to the name: with name Phone and fullName Account.Phone, the
		// result is "Phone (Account.Phone)".
		return (label == null ? name : label) + " (" + fullName + ")";
	}
}
