/*
 * Serves a row-header column from a grid model: each cell value is that row's header, and the row
 * count and column widths come straight from the model.
 */
package com.raldefen.realfire.internal.view.soqlresult;

import com.raldefen.realfire.internal.common.grid.AlignmentProvider;

public class SoqlResultTableModel implements AlignmentProvider {
	private GridModel model;
	
	public SoqlResultTableModel(GridModel model) {
		this.model = model;
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		return model.getRowHeader(rowIndex);
	}
	
	@Override
	public int getRowCount() {
		return model.getRowCount();
	}

	@Override
	public int getColumnWidth(int i) {
		return model.getColumnWidth(i);
	}
	
}
