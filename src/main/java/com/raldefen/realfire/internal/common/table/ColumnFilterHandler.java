package com.raldefen.realfire.internal.common.table;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableModel;
import com.raldefen.realfire.internal.common.grid.MenuPopulator;
import com.raldefen.realfire.internal.common.grid.MenuRequest;

/**
 * Context menu that filters the table's rows by the text of the clicked cell, or clears the
 * filter.
 */
public class ColumnFilterHandler<T> implements MenuPopulator {
	private final DatatableModel<T> model;
	private final DataTableBuilder<T> spec;

	public ColumnFilterHandler(DatatableModel<T> model, DataTableBuilder<T> spec) {
		this.model = model;
		this.spec = spec;
	}

	@Override
	public void populateMenu(MenuRequest request) {
		int column = request.getColumn();
		int row = request.getRow();
		if (column >= 0 && row >= 0 && column < spec.getColumns().size()) {
			String text = model.formatValueString(spec.getColumns().get(column), model.getRecord(row));
			if (Dtils.isNotBlank(text))
				request.getMenu().addItem("Filter by Value", () -> model.setTextFilter(text, null));
		}
		if (!model.isTextFilterEmpty()) // true while no text filter is set, as TableDataProvider reads it
			request.getMenu().addItem("Clear Filter", () -> model.setTextFilter(null, null));
	}
}
