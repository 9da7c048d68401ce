package com.raldefen.realfire.internal.common.grid;

/**
 * A datagrid selection that answers whether a given row or column index is selected.
 */
public class GridSelection extends DatagridSelection {

	public GridSelection() {
		super();
	}

	GridSelection(DatagridSelection selection) {
		super(selection.getSelectedRows(), selection.getSelectedColumns());
	}

	public boolean isRowSelected(int rowIndex) {
		return getSelectedRows().contains(rowIndex);
	}

	public boolean isColumnSelected(int columnIndex) {
		return getSelectedColumns().contains(columnIndex);
	}
}
