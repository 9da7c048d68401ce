package com.raldefen.realfire.internal.common.datatable.filter.model;

import com.raldefen.realfire.internal.common.datatable.filter.FilterOperator;

/**
 * One condition of a filter: the column label, the operator and the value.
 */
public class DatatableFilterItem {
	private String field;
	private FilterOperator operator;
	private String value;

	public DatatableFilterItem(String field, FilterOperator operator, String value) {
		this.field = field;
		this.operator = operator;
		this.value = value;
	}

	public String getField() {
		return field;
	}

	public FilterOperator getOperator() {
		return operator;
	}

	public String getValue() {
		return value;
	}
}
