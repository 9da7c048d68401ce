package com.raldefen.realfire.internal.common.datatable;

import java.util.ArrayList;
import java.util.List;

public class DataTableBuilder<T> {
	private List<ColumnDefinition<T>> columns = new ArrayList<>();

	public List<ColumnDefinition<T>> getColumns() {
		return columns;
	}
}
