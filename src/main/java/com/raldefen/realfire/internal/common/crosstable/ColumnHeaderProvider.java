/*
 * Supplies the column header of a cross table from its model. Each header cell is the UI label of
 * the column item at that index, and every column gets the same width from the source. Each cell
 * is tagged with a config label built from its text, so a style can target one column.
 */
package com.raldefen.realfire.internal.common.crosstable;

import com.raldefen.realfire.internal.common.grid.GridDataProvider;
import com.raldefen.realfire.internal.common.grid.RowDataProvider;
import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;

/**
 * Column header of a cross table: the column items' text, with the source's column width.
 */
public class ColumnHeaderProvider<R, C> implements GridDataProvider, RowDataProvider {
	private final CrossTableModel<R, C> model;

	public ColumnHeaderProvider(CrossTableModel<R, C> model) {
		this.model = model;
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		// An index outside the columns gives a null column item, which is passed on as it is.
		return Utils.getUILabel2(model.getColumn(columnIndex));
	}

	@Override
	public int getColumnCount() {
		return model.getColumnCount();
	}

	@Override
	public int getColumnWidth(int columnIndex) {
		return model.getSource().getColumnWidth();
	}

	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
		// A column whose label is Amount gets the label COL_Amount. The row position is passed on,
		// but getDataValue ignores it.
		configLabels.addLabel("COL_" + getDataValue(columnPosition, rowPosition));
	}
}
