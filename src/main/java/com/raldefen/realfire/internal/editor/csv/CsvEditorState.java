package com.raldefen.realfire.internal.editor.csv;

/**
 * How a CSV grid is opened: editable, or for viewing only.
 */
public class CsvEditorState {

	private final boolean editable;

	public CsvEditorState(boolean editable) {
		this.editable = editable;
	}

	public boolean isEditable() {
		return editable;
	}
}
