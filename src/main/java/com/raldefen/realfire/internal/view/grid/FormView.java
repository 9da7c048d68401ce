/*
 * Numbers each row from the record count and ignores the column. The parent argument is not kept.
 */
package com.raldefen.realfire.internal.view.grid;

import com.raldefen.realfire.internal.common.grid.AlignmentProvider;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;

/**
 * Row header of the record grid: the one-based record number.
 */
public class FormView implements AlignmentProvider {

	private SoqlQueryState state;

	public FormView(SoqlResultsView parent, SoqlQueryState state) {
		this.state = state;
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		// Row indexes are zero-based, so row 0 shows "1".
		return String.valueOf(rowIndex + 1);
	}

	@Override
	public int getRowCount() {
		// A count query shows one row even with no records. A null record list gives zero rows.
		if (state.isCountQuery()) {
			return 1;
		}
		return state.getRecords() == null ? 0 : state.getRecords().size();
	}

	@Override
	public int getColumnWidth(int columnIndex) {
		return 50;
	}
}
