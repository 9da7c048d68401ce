/*
 * Names the tabs of the object editor in declaration order; the is methods test for three of them.
 */
package com.raldefen.realfire.ui.editor.objecteditor;

/**
 * The tabs of the object editor.
 */
public enum ObjectEditorTab {
	fields, parent_fields, child_fields, view_data, search_data;

	public boolean isFields() {
		return this == fields;
	}

	public boolean isViewData() {
		return this == view_data;
	}

	public boolean isSearchData() {
		return this == search_data;
	}
}
