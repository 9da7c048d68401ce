package com.raldefen.realfire.ui;

/**
 * Whether a dialog creates a new item or edits an existing one.
 */
public enum DialogMode {
	add, edit;

	public boolean isAdd() {
		return this == add;
	}
}
