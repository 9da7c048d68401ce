/*
 * Supplies the row header of the permissions grid from the shared ProsetPermissionsMatrix, with
 * one left-aligned, fixed-width row per visible permission field, labelled by that field's UI
 * label.
 */
package com.raldefen.realfire.internal.compareprosets.permissions;

import com.raldefen.realfire.internal.common.grid.AlignmentProvider;

import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

/**
 * Row header of the permissions grid: the shown permissions' labels.
 */
public class RowHeaderProvider implements AlignmentProvider {
	private ProsetPermissionsMatrix model;

	public RowHeaderProvider(ProsetPermissionsMatrix model) {
		this.model = model;
	}

	@Override
	public Object getDataValue(int col, int row) {
		// The column argument is ignored. Rows index the matrix's visible fields, the same list
		// that sets the row count.
		return model.getVisibleField(row).getUILabel();
	}

	@Override
	public int getRowCount() {
		return model.getVisibleFields().size();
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
