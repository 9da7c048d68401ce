package com.raldefen.realfire.ui.preferences.model;

/**
 * Which fields a data preview queries.
 */
public enum FieldsFilterType {
	all, all_except_system;

	public boolean isAll() {
		return this == all;
	}

	public boolean isAllExceptSystem() {
		return this == all_except_system;
	}
}
