/*
 * Supplies the row header of the object security grid from the shared ObjectPermissionSet, with
 * one left-aligned, fixed-width row per visible object, labelled by that object's UI label.
 */
package com.raldefen.realfire.internal.compareprosets.objects;

import com.raldefen.realfire.internal.common.grid.AlignmentProvider;

import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

/**
 * Row header of the object security grid: the shown objects' labels.
 */
public class ObjectRowsProvider implements AlignmentProvider {
	private ObjectPermissionSet model;

	public ObjectRowsProvider(ObjectPermissionSet model) {
		this.model = model;
	}

	@Override
	public Object getDataValue(int col, int row) {
		// The column argument is ignored. Rows index the model's visible objects, the same list
		// that sets the body's row count.
		return model.getVisibleObject(row).getUILabel();
	}

	@Override
	public int getRowCount() {
		return model.getVisibleObjects().size();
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
