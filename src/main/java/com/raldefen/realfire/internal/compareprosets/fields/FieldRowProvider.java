/*
 * Supplies the row header of the field security grid from the shared FieldPermissionManager, with
 * one left-aligned, fixed-width row per visible field, labelled by that field's UI label.
 */
package com.raldefen.realfire.internal.compareprosets.fields;

import com.raldefen.realfire.internal.common.grid.AlignmentProvider;

import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

/**
 * Row header of the field security grid: the shown fields' labels.
 */
public class FieldRowProvider implements AlignmentProvider {
	private FieldPermissionManager model;

	public FieldRowProvider(FieldPermissionManager model) {
		this.model = model;
	}

	@Override
	public Object getDataValue(int col, int row) {
		// The column argument is ignored. Rows index the manager's visible fields, the same list
		// that sets the body's row count.
		return model.getField(row).getUILabel();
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
