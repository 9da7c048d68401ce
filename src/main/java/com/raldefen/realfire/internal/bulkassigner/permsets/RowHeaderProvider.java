/*
 * Supplies the assignment grid's row header from the model's current, filtered user list. There is
 * one row per user, labelled with the user's UI label, drawn 250 wide and left-aligned.
 */
package com.raldefen.realfire.internal.bulkassigner.permsets;

import com.raldefen.realfire.internal.common.grid.AlignmentProvider;

import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

/**
 * Row header of the assignment grid: the shown users' labels.
 */
public class RowHeaderProvider implements AlignmentProvider {
	private AssignmentModel model;

	public RowHeaderProvider(AssignmentModel model) {
		this.model = model;
	}

	@Override
	public Object getDataValue(int col, int row) {
		// The column is ignored because the header has a single column, and the row indexes the
		// filtered users.
		return model.getUsers().get(row).getUILabel();
	}

	@Override
	public int getRowCount() {
		return model.getUsers().size();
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
