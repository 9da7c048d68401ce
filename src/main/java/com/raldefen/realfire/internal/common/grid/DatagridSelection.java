/*
 * Holds the row and column indexes of a grid selection as two lists, with counts and emptiness
 * checks over them.
 */
package com.raldefen.realfire.internal.common.grid;

import java.util.ArrayList;
import java.util.List;

public class DatagridSelection {
	private List<Integer> selectedRows = new ArrayList<>();

	private List<Integer> selectedColumns = new ArrayList<>();

	public DatagridSelection() {
		this(new ArrayList<Integer>(), new ArrayList<Integer>());
	}

	/**
	 * The lists are stored as given, and the getters return the same instances, so changes to them
	 * show through this object.
	 */
	public DatagridSelection(List<Integer> rows, List<Integer> columns) {
		this.selectedRows = rows;
		this.selectedColumns = columns;
	}

	public List<Integer> getSelectedColumns() {
		return selectedColumns;
	}

	public List<Integer> getSelectedRows() {
		return selectedRows;
	}

	public int getSelectedRowCount() {
		return selectedRows.size();
	}

	public int getSelectedColumnCount() {
		return selectedColumns.size();
	}

	public boolean hasSelection() {
		// True when either list has entries.
		if (selectedColumns.isEmpty() && selectedRows.isEmpty()) {
			return false;
		}
		return true;
	}

	public boolean isColumnSelectionEmpty() {
		return selectedColumns == null || selectedColumns.isEmpty();
	}

	public boolean isRowsOrColumnsEmpty() {
		// True when either list is empty; for example rows [3] with no columns gives true here
		// while hasSelection is also true.
		if (selectedColumns.isEmpty() || selectedRows.isEmpty()) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return "DatagridSelection [selectedRows=" + selectedRows + ", selectedColumns=" + selectedColumns + "]";
	}
}
