package com.raldefen.realfire.internal.common.grid;

/**
 * A body cell of a datagrid by its column and row index.
 */
public class CellPosition {

	private final int columnIndex;
	private final int rowIndex;

	public CellPosition(int columnIndex, int rowIndex) {
		this.columnIndex = columnIndex;
		this.rowIndex = rowIndex;
	}

	public int getColumnIndex() {
		return columnIndex;
	}

	public int getRowIndex() {
		return rowIndex;
	}
}
