/*
 * Supplies the single row-header column of a cross table. Each cell is the UI label of the row
 * item at that position in the model's filtered and sorted rows. Cells are left aligned, take the
 * source's row header width and all carry one shared config label.
 */
package com.raldefen.realfire.internal.common.crosstable;

import com.raldefen.realfire.internal.common.grid.AlignmentProvider;
import com.raldefen.realfire.internal.common.grid.GridDataProvider;
import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

/**
 * Row header of a cross table: the row items' text, left aligned, with the source's row header
 * width.
 */
public class RowHeaderProvider<R, C> implements GridDataProvider, AlignmentProvider {
	private final CrossTableModel<R, C> model;

	public RowHeaderProvider(CrossTableModel<R, C> model) {
		this.model = model;
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		// The column index is ignored because there is only one column. A row index out of range
		// gives a null row item.
		return Utils.getUILabel2(model.getRow(rowIndex));
	}

	@Override
	public int getRowCount() {
		return model.getRowCount();
	}

	@Override
	public int getColumnCount() {
		return 1;
	}

	@Override
	public void setDataValue(int columnIndex, int rowIndex, Object newValue) {
		// Any attempt to write a header cell throws instead of being ignored.
		throw new UnsupportedOperationException("Row headers are read-only");
	}

	@Override
	public int getColumnWidth(int columnIndex) {
		return model.getSource().getRowHeaderWidth();
	}

	@Override
	public HorizontalAlignmentEnum getAlignment() {
		return HorizontalAlignmentEnum.LEFT;
	}

	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
		// Every header cell gets the same label, so one style applies to the whole header.
		configLabels.addLabel("ROW_HEADER");
	}
}
