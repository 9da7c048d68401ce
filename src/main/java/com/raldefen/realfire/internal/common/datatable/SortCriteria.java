package com.raldefen.realfire.internal.common.datatable;

import java.util.List;

/**
 * A sort request from a column header: the column's label, the direction and the items to sort.
 */
public class SortCriteria<T> {
	private String column;
	private boolean ascending;
	private List<T> items;

	public String getColumn() {
		return column;
	}

	public SortCriteria<T> setColumn(String column) {
		this.column = column;
		return this;
	}

	public boolean isAscending() {
		return ascending;
	}

	public SortCriteria<T> setAscending(boolean ascending) {
		this.ascending = ascending;
		return this;
	}

	public List<T> getItems() {
		return items;
	}

	public SortCriteria<T> setItems(List<T> items) {
		this.items = items;
		return this;
	}
}
