package com.raldefen.realfire.internal.common.datatable.filter;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.realfire.internal.common.datatable.ColumnDefinition;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.filter.model.DatatableFilter;
import com.raldefen.realfire.internal.common.datatable.filter.model.DatatableFilterItem;

/**
 * Applies a filter to a table's records. An item names a column by its label, ignoring case; an
 * item whose column the table lacks fails.
 */
public class DatatableFilterEngine<T> {
	private final DataTableBuilder<T> config;

	public DatatableFilterEngine(DataTableBuilder<T> config) {
		this.config = config;
	}

	public boolean matches(DatatableFilter filter, T record) {
		for(DatatableFilterItem item : filter.getItems()) {
			if(!matches(item, record))
				return false;
		}
		return true;
	}

	private boolean matches(DatatableFilterItem item, T record) {
		for(ColumnDefinition<T> col : config.getColumns()) {
			if(col.getUILabel().equalsIgnoreCase(item.getField())) {
				Object value = col.getFilterValueProvider() != null ? col.getFilterValueProvider().apply(record) : col.getValueGetter().apply(record);
				return item.getOperator().matches(TypeUtils.toString(value), item.getValue());
			}
		}
		return false;
	}
}
