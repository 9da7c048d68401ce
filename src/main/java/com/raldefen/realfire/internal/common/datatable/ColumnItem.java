package com.raldefen.realfire.internal.common.datatable;

/**
 * A column's label and width, as kept in a saved table layout.
 */
public class ColumnItem {
	private String label;
	private int width;

	public ColumnItem() {
	}

	public ColumnItem(String label, int width) {
		this.label = label;
		this.width = width;
	}

	public String getLabel() {
		return label;
	}

	public int getWidth() {
		return width;
	}
}
