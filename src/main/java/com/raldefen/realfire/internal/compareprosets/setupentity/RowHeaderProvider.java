/*
 * Supplies the row header of the setup entity grid from the shared ProsetEntityMatrix, with one
 * left-aligned, fixed-width row per entity, labelled by that entity's UI label.
 */
package com.raldefen.realfire.internal.compareprosets.setupentity;

import com.raldefen.realfire.internal.common.grid.AlignmentProvider;

import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

/**
 * Row header of the setup entity grid: the shown entities' labels.
 */
public class RowHeaderProvider implements AlignmentProvider {
	private ProsetEntityMatrix model;

	public RowHeaderProvider(ProsetEntityMatrix model) {
		this.model = model;
	}

	@Override
	public Object getDataValue(int col, int row) {
		// The column argument is ignored. Rows index the matrix's entity list directly, the same
		// list AssignmentDataProvider counts.
		return model.getEntities().get(row).getUILabel();
	}

	@Override
	public int getRowCount() {
		return model.getEntities().size();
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
