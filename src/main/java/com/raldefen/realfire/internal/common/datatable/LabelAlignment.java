package com.raldefen.realfire.internal.common.datatable;

/**
 * Horizontal alignment of a column; the label is the grid config label registered by StyleConfigurer.
 */
public enum LabelAlignment {
	left("REALFIRE_HALIGN_LEFT"), center("REALFIRE_HALIGN_CENTER"), right("REALFIRE_HALIGN_RIGHT");

	private final String label;

	LabelAlignment(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
