/*
 * Holds a column index and a sort direction; setSortDirection returns this so calls can be
 * chained.
 */
package com.raldefen.realfire.internal.common.table;

import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;

/**
 * A sorted column of a table and its direction.
 */
public class SortState {
	/**
	 * Never assigned in this class, so it reads 0.
	 */
	private int columnIndex;
	/**
	 * Null until setSortDirection is called.
	 */
	private SortDirectionEnum sortDirection;

	public int getColumnIndex() {
		return columnIndex;
	}

	public SortDirectionEnum getSortDirection() {
		return sortDirection;
	}

	public SortState setSortDirection(SortDirectionEnum sortDirection) {
		this.sortDirection = sortDirection;
		return this;
	}
}
