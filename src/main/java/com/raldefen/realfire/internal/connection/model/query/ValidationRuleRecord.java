/*
 * Reads a ValidationRule's name, error placement, message and active flag from the inherited
 * store, and a missing Active value counts as inactive.
 */
package com.raldefen.realfire.internal.connection.model.query;

/**
 * A ValidationRule record.
 */
public class ValidationRuleRecord extends SfdcRecord {

	public String getValidationName() {
		return getString("ValidationName");
	}

	public String getErrorDisplayField() {
		return getString("ErrorDisplayField");
	}

	public String getErrorMessage() {
		return getString("ErrorMessage");
	}

	public boolean isActive() {
		return Boolean.TRUE.equals(getBoolean("Active"));
	}
}
