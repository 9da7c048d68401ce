/*
 * Row header provider that reads item labels by row index from the same matrix as the body. Its
 * row count and order therefore match the body rows, shown 250 wide and left aligned.
 */
package com.raldefen.realfire.internal.compareusers;

import com.raldefen.realfire.internal.common.grid.AlignmentProvider;

import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

/**
 * Row header of the compare grid: the shown items' labels.
 */
public class SummaryView implements AlignmentProvider {
	private UserPermissionMatrix matrix;

	public SummaryView(UserPermissionMatrix matrix) {
		this.matrix = matrix;
	}

	@Override
	public Object getDataValue(int col, int row) {
		return matrix.getItem(row).getLabel();
	}

	@Override
	public int getRowCount() {
		return matrix.getItems().size();
	}

	@Override
	public int getColumnWidth(int col) {
		return 250;
	}

	@Override
	public HorizontalAlignmentEnum getAlignment() {
		return HorizontalAlignmentEnum.LEFT;
	}
}
