package com.raldefen.realfire.internal.common.datatable.filter.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A named filter of table rows; a row passes when it meets every item.
 */
public class DatatableFilter {
	private String name;
	private List<DatatableFilterItem> items = new ArrayList<>();
	private List<DatatableFilter> children = new ArrayList<>();

	public String getName() {
		return name;
	}

	public DatatableFilter setName(String name) {
		this.name = name;
		return this;
	}

	public List<DatatableFilterItem> getItems() {
		return items;
	}

	public DatatableFilter setItems(List<DatatableFilterItem> items) {
		this.items = items;
		return this;
	}

	/**
	 * Filters grouped under this one, shown as a submenu.
	 */
	public List<DatatableFilter> getChildren() {
		return children;
	}
}
