/*
 * Adapts a GridModel to the grid's body data provider. Reads, writes and counts are passed on
 * column first, while the tooltip calls getCellText row first. accumulateConfigLabels gives each
 * cell at most one state label, chosen by priority, plus an optional highlight label; cells of a
 * count query get none.
 */
package com.raldefen.realfire.internal.view.soqlresult;

import com.raldefen.realfire.internal.common.grid.GridDataProvider;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;

/**
 * Body cells of the result grid: values, edits and the style labels for new, changed, deleted,
 * errored, null and highlighted cells.
 */
public class DataValueLayer implements GridDataProvider {
	private final GridModel model;

	public DataValueLayer(GridModel model) {
		this.model = model;
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		// A negative index returns null without asking the model.
		if (columnIndex < 0 || rowIndex < 0)
			return null;

		return model.getDisplayValueAt(columnIndex, rowIndex);
	}

	@Override
	public void setDataValue(int columnIndex, int rowIndex, Object newValue) {
		model.setValueAt(columnIndex, rowIndex, newValue);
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
	public String getTooltipText(int columnIndex, int rowIndex) {
		// Arguments are swapped because getCellText takes the row first; for an errored record the
		// tooltip is its error list.
		return model.getCellText(rowIndex, columnIndex);
	}

	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
		if (model.isCountQuery())
			return;

		SfdcRecord record = model.getRecordAt(columnPosition, rowPosition);
		String fieldName = model.getSoqlFieldAt(columnPosition, rowPosition).getSoqlResponseName();
		// State priority is error, deleted, new, changed field, then null value, so a null field
		// on a new record is labelled only as new.
		if (record.isErrored()) {
			configLabels.addLabelOnTop("REALFIRE_ERROR_ROW");
		} else if (record.isDeleted()) {
			configLabels.addLabelOnTop("REALFIRE_DELETED");
		} else if (record.isNew()) {
			configLabels.addLabelOnTop("REALFIRE_NEW");
		} else if (record.isUpdated(fieldName)) {
			configLabels.addLabelOnTop("REALFIRE_UPDATED");
		} else if (model.getValueAt(columnPosition, rowPosition) == null) {
			configLabels.addLabelOnTop("REALFIRE_NULL");
		}

		// The highlight is added on its own, apart from the state label, so a changed cell can
		// carry both.
		if (record.isHighlighted(fieldName) || model.isMultiValue(record, fieldName))
			configLabels.addLabelOnTop("REALFIRE_HIGHLIGHT");
	}
}
