/*
 * Serves the body cells of a cross table. Each position is turned into a row and a column item
 * through the model, and the source's cell provider is asked for the value, the display text and
 * the style labels. The provider is read from the source on every call, so one set there later
 * takes effect at once.
 */
package com.raldefen.realfire.internal.common.crosstable;

import com.raldefen.realfire.internal.common.grid.GridDataProvider;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;

/**
 * Cells of a cross table, where each row item meets each column item. Without a cell provider
 * the cells are empty.
 */
public class CornerProvider<R, C> implements GridDataProvider {
	private final CrossTableModel<R, C> model;

	public CornerProvider(CrossTableModel<R, C> model) {
		this.model = model;
	}

	private CrossTableCellProvider<R, C> cells() {
		return model.getSource().getProvider();
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		// With no provider, reads give null and writes are dropped without error.
		return cells() == null ? null : cells().getCellValue(model.getRow(rowIndex), model.getColumn(columnIndex));
	}

	@Override
	public Object getDisplayValue(int columnIndex, int rowIndex) {
		// The display text goes through the model, which also answers null when no provider is
		// set.
		return model.getCellDisplay(model.getRow(rowIndex), model.getColumn(columnIndex));
	}

	@Override
	public void setDataValue(int columnIndex, int rowIndex, Object newValue) {
		if (cells() != null)
			cells().setCellValue(model.getRow(rowIndex), model.getColumn(columnIndex), newValue);
	}

	@Override
	public int getColumnCount() {
		return model.getColumnCount();
	}

	@Override
	public int getRowCount() {
		return model.getRowCount();
	}

	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
		if (cells() != null)
			cells().getRowStyles(model.getRow(rowPosition), model.getColumn(columnPosition)).forEach(configLabels::addLabel);
	}
}
