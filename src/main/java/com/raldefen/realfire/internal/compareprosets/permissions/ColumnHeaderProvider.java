/*
 * Supplies the column header of the permissions grid from the shared ProsetPermissionsMatrix, with
 * one fixed-width column per visible proset, labelled by the matrix's display label for it.
 */
package com.raldefen.realfire.internal.compareprosets.permissions;

import com.raldefen.realfire.internal.common.grid.RowDataProvider;

/**
 * Column header of the permissions grid: the shown Profiles/Permsets.
 */
public class ColumnHeaderProvider implements RowDataProvider {
	private ProsetPermissionsMatrix model;

	public ColumnHeaderProvider(ProsetPermissionsMatrix model) {
		this.model = model;
	}

	@Override
	public Object getDataValue(int col, int row) {
		// The row argument is ignored. The column count comes from the visible prosets, so hiding
		// prosets shrinks the header.
		return model.getProsetDisplayLabel(model.getProset(col));
	}

	@Override
	public int getColumnCount() {
		return model.getVisibleProsets().size();
	}

	@Override
	public int getColumnWidth(int col) {
		return 150;
	}
}
