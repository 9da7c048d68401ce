/*
 * Supplies cell values, display text, edits and style labels to a NatTable grid with one row per
 * record and one column per response name from the query. All reads go through the shared
 * SoqlQueryState. A count query collapses the grid into one cell holding the total size. Edits are
 * handed to the owning SoqlResultsView, and errors from them are shown to the user.
 */
package com.raldefen.realfire.internal.view.grid;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.grid.GridDataProvider;
import com.raldefen.realfire.internal.connection.LookupUtils;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.focus.UiHelper;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;

public class RecordGridProvider implements GridDataProvider, IConfigLabelAccumulator {

	private SoqlQueryState state;

	private List<String> fieldNames;
	
	private SoqlResultsView parent;

	public RecordGridProvider(SoqlResultsView parent, SoqlQueryState state) {
		this.parent = parent;
		this.state = state;
		// Read once here; column index i always refers to element i of this list.
		this.fieldNames = state.getFieldSoqlResponseNames();
	}

	/**
	 * Returns the raw value and null for a negative index. Unlike getDataValue, it does not turn
	 * record sets into counts.
	 */
	public Object getValueAt(int columnIndex, int rowIndex) {
		if (columnIndex < 0 || rowIndex < 0) {
			return null;
		}

		if (state.isCountQuery()) {
			return state.getTotalSize();
		}

		String fieldName = fieldNames.get(columnIndex);

		// return value
		return state.getValue(rowIndex, fieldName);
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		if (state.isCountQuery()) {
			return state.getTotalSize();
		}

		String fieldName = fieldNames.get(columnIndex);
		Object value = state.getValue(rowIndex, fieldName);

		// Child-relationship cells show a count: a record set of 3 shows "3 Record(s)", and a
		// child field with no record set shows "0 Record(s)".
		if (value instanceof SfdcRecordSet) {
			SfdcRecordSet rs = (SfdcRecordSet) value;
			value = rs.getRecords().size() + " Record(s)";
		} else if (state.getSobject().isChildField(fieldName)) {
			value = "0" + " Record(s)";
		}

		return value;
	}

	@Override
	public void setDataValue(int columnIndex, int rowIndex, Object newValue) {
		// The new value is compared with the formatted value from getDataValue, and the edit is
		// dropped when Dtils.isUpdated reports no change.
		if(!Dtils.isUpdated(getDataValue(columnIndex, rowIndex), newValue)) {
			return;
		}

		try {
			// Errors from the update are shown in an error message and are not passed on to the
			// grid.
			parent.updateFieldValue(rowIndex, state.getField(columnIndex), newValue);
		}
		catch(Exception e) {
			UiHelper.showError(e.getMessage());
		}
	}

	@Override
	public int getColumnCount() {
		if (state == null) {
			return 0;
		}

		if (state.isCountQuery()) {
			return 1;
		}

		return fieldNames.size();
	}

	@Override
	public int getRowCount() {
		if (state == null) {
			return 0;
		}

		if (state.isCountQuery()) {
			return 1;
		}

		if (state.getRecords() == null) {
			return 0;
		}

		return state.getRecords().size();
	}

	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
		if (state.isCountQuery()) {
			return;
		}

		String fieldName = fieldNames.get(columnPosition);

		SfdcRecord record = state.getRecords().get(rowPosition);
		// Only one status label is added per cell, and the first match wins in the order errored,
		// deleted, new, updated, null. The highlight label is checked separately and can be added
		// on top of any of them.
		if(record.isErrored()) {
			configLabels.addLabelOnTop("REALFIRE_ERROR_ROW");
		}
		else if(record.isDeleted()) {
			configLabels.addLabelOnTop("REALFIRE_DELETED");
		}
		else if(record.isNew()) {
			configLabels.addLabelOnTop("REALFIRE_NEW");
		}
		else if(record.isUpdated(fieldName)) {
			configLabels.addLabelOnTop("REALFIRE_UPDATED");
		}
		else if(state.getValue(rowPosition, fieldName) == null) {
			configLabels.addLabelOnTop("REALFIRE_NULL");
		}

		if(record.isHighlighted(fieldName)) {
			configLabels.addLabelOnTop("REALFIRE_HIGHLIGHT");
		}
	}

	@Override
	public String getDisplayValue(int columnIndex, int rowIndex) {
		// Every column of an errored row shows the row's errors joined together. Any exception
		// while reading the record falls through to the normal value.
		try {
			SfdcRecord record = state.getRecords().get(rowIndex);
			if(record.isErrored()) {
				return Dtils.toSpacedCsv(record.getErrors());
			}
		}catch(Exception e) {}

		String value = TypeUtils.toString(getDataValue(columnIndex, rowIndex));
		// A non-blank lookup display name replaces the raw value. Text is then cut to 255
		// characters, ellipsis included.
		value = Dtils.firstNotBlank(LookupUtils.resolveDisplayName(state.getConnection(), value), value);
		return StringUtils.abbreviate(value, 255);
	}

	public String getFieldName(int columnIndex) {
		return fieldNames.get(columnIndex);
	}
}
