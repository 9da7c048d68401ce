/*
 * Supplies row header cells. The value depends only on the row index, the count on the model's
 * filtered records, and the width on the spec's flag and that count's digits.
 */
package com.raldefen.realfire.internal.common.table;

import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableModel;
import com.raldefen.realfire.internal.common.grid.AlignmentProvider;

/**
 * Row header of a table: one-based numbers of the filtered rows, wide enough for the largest.
 */
public class ColumnReorderHandler<T> implements AlignmentProvider {
	private final DatatableModel<T> model;
	private final DataTableBuilder<T> spec;

	public ColumnReorderHandler(DatatableModel<T> model, DataTableBuilder<T> spec) {
		this.model = model;
		this.spec = spec;
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		// The column index is ignored, and row 0 shows 1.
		return rowIndex + 1;
	}

	@Override
	public int getRowCount() {
		return model.getFilteredRecords().size();
	}

	@Override
	public int getColumnWidth(int columnIndex) {
		// A hidden header takes no width. Otherwise the width is 16 plus 8 per digit, so 250 rows
		// give 16 + 8 * 3 = 40.
		return spec.isRowHeaderVisible() ? 16 + 8 * String.valueOf(getRowCount()).length() : 0;
	}
}
