/*
 * Supplies the column header of the setup entity grid from the shared ProsetEntityMatrix, with one
 * fixed-width column per proset, labelled by the matrix's proset label.
 */
package com.raldefen.realfire.internal.compareprosets.setupentity;

import com.raldefen.realfire.internal.common.grid.RowDataProvider;

/**
 * Column header of the setup entity grid: the shown Profiles/Permsets.
 */
public class ColumnHeaderProvider implements RowDataProvider {
	private ProsetEntityMatrix model;

	public ColumnHeaderProvider(ProsetEntityMatrix model) {
		this.model = model;
	}

	@Override
	public Object getDataValue(int col, int row) {
		// The row argument is ignored, so each header row of a column shows the same label.
		return model.getProsetLabel(col);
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
