package com.raldefen.realfire.internal.bulkassigner.permsets;

import com.raldefen.realfire.internal.common.grid.RowDataProvider;

/**
 * Column header of the assignment grid: the shown permission sets' (or licenses') labels.
 */
public class ColumnHeaderProvider implements RowDataProvider {
	private AssignmentModel model;

	public ColumnHeaderProvider(AssignmentModel model) {
		this.model = model;
	}

	@Override
	public Object getDataValue(int col, int row) {
		return model.getLabel(model.getProsets().get(col));
	}

	@Override
	public int getColumnCount() {
		return model.getProsets().size();
	}

	@Override
	public int getColumnWidth(int col) {
		return 150;
	}
}
