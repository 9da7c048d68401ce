/*
 * Each row index is a position in the query's field list. The label and the field metadata are
 * both looked up by that index, so the response names and the field list must stay aligned.
 * showFieldInfo is read from the parent on every call, so a redraw shows a change at once.
 */
package com.raldefen.realfire.internal.view.grid;

import com.raldefen.realfire.internal.common.grid.AlignmentProvider;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;

import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

/**
 * Row header of the form view: one row per query field, with its details when the view shows
 * field info.
 */
public class ChildLayer implements AlignmentProvider {

	private SoqlResultsView parent;
	private SoqlQueryState state;

	public ChildLayer(SoqlResultsView parent, SoqlQueryState state) {
		this.parent = parent;
		this.state = state;
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		String name = state.getFieldSoqlResponseNames().get(rowIndex);
		SobjectField field = state.getSobjectField(rowIndex);
		if (field != null && parent.isShowFieldInfo()) {
			// For example, field "Name" with info shown becomes "Name (" plus the field's info
			// string plus ")".
			return name + " (" + field.getFieldInfoString() + ")";
		}
		return name;
	}

	@Override
	public int getRowCount() {
		return state.getFields().size();
	}

	@Override
	public int getColumnWidth(int columnIndex) {
		// One fixed width for every column index.
		return 200;
	}

	@Override
	public HorizontalAlignmentEnum getAlignment() {
		return HorizontalAlignmentEnum.LEFT;
	}
}
