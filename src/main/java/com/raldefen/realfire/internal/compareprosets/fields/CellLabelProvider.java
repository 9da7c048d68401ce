/*
 * Supplies the column header of the field security grid from the shared FieldPermissionManager,
 * with one fixed-width column per proset, labelled by the manager's description of it.
 */
package com.raldefen.realfire.internal.compareprosets.fields;

import com.raldefen.realfire.internal.common.grid.RowDataProvider;

/**
 * Column header of the field security grid: the shown Profiles/Permsets.
 */
public class CellLabelProvider implements RowDataProvider {
	private FieldPermissionManager model;

	public CellLabelProvider(FieldPermissionManager model) {
		this.model = model;
	}

	@Override
	public Object getDataValue(int col, int row) {
		// The row argument is ignored, so each header row of a column shows the same proset text.
		return model.describeProset(model.getProset(col));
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
