/*
 * Supplies the column header of the tab security grid from the shared ProsetTabModel, with one
 * fixed-width column per visible proset, labelled by the model's proset label.
 */
package com.raldefen.realfire.internal.compareprosets.tabs;

import com.raldefen.realfire.internal.common.grid.RowDataProvider;

/**
 * Column header of the tab security grid: the shown Profiles/Permsets.
 */
public class TabColumnHeaders implements RowDataProvider {
	private ProsetTabModel model;

	public TabColumnHeaders(ProsetTabModel model) {
		this.model = model;
	}

	@Override
	public Object getDataValue(int col, int row) {
		// The row argument is ignored. The column count comes from the visible prosets.
		return model.getProsetLabel(col);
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
