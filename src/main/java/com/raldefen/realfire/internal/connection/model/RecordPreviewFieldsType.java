/*
 * Names three preview modes, each with a test method so callers check the mode without comparing
 * constants.
 */
package com.raldefen.realfire.internal.connection.model;

/**
 * Which fields a record preview shows.
 */
public enum RecordPreviewFieldsType {
	all_fields, preview_fields, name_fields;

	public boolean isAll() {
		return this == all_fields;
	}

	public boolean isPreview() {
		return this == preview_fields;
	}

	public boolean isName() {
		return this == name_fields;
	}
}
