/*
 * Serves the same query state as RecordGridProvider, but the grid is turned on its side. The row
 * index picks a field and the column index picks a record, so reads and edits pass the two indices
 * in swapped order. Null values are shown with the preference null string, and a count query
 * collapses to a single cell holding the total size.
 */
package com.raldefen.realfire.internal.view.grid;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.grid.GridDataProvider;
import com.raldefen.realfire.internal.connection.LookupUtils;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.query.SoqlField;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.focus.UiHelper;
import com.raldefen.realfire.ui.preferences.Preferences;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.nebula.widgets.nattable.layer.LabelStack;

// Rows are the query fields and columns are the records.
public class TransposedGridProvider implements GridDataProvider {

	private SoqlQueryState state;
	private int cursor = 0;
	
	private SoqlResultsView parent;

	public TransposedGridProvider(SoqlResultsView parent, SoqlQueryState state) {
		this.parent = parent;
		this.state = state;
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		if (state.isCountQuery()) {
			return state.getTotalSize();
		}

		// Cell (column 2, row 0) reads the first field of the third record.
		SoqlField field = state.getFields().get(rowIndex);
		String fieldName = field.getSoqlResponseName();

		Object value = state.getValue(columnIndex, fieldName);

		if (value instanceof SfdcRecordSet) {
			SfdcRecordSet rs = (SfdcRecordSet) value;
			value = rs.getRecords().size() + " Record(s)";
		} else if (value == null) {
			// Null is shown as the null string from the preferences, but the null style label
			// tests the raw value through state.getValue instead.
			value = Preferences.getSoqlNullString();
		}

		return value;
	}

	@Override
	public void setDataValue(int columnIndex, int rowIndex, Object newValue) {
		// The comparison is made against the formatted value, so a record-set cell is compared
		// with text such as "3 Record(s)".
		if(!Dtils.isUpdated(getDataValue(columnIndex, rowIndex), newValue)) {
			return;
		}

		try {
			// The column index goes in as the record index and the row index picks the field.
			parent.updateFieldValue(columnIndex, state.getField(rowIndex), newValue);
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

		return state.getRecords().size();
	}

	@Override
	public int getRowCount() {
		if (state == null) {
			return 0;
		}

		if (state.isCountQuery()) {
			return 1;
		}

		return state.getFields().size();
	}
	
	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
		// The row index picks the field from the response-name list and the column index picks the
		// record. The labels follow the same priority as the untransposed grid.
		String fieldName = state.getFieldSoqlResponseNames().get(rowPosition);
		SfdcRecord record = state.getRecords().get(columnPosition);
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
		else if(state.getValue(columnPosition, fieldName) == null) {
			configLabels.addLabelOnTop("REALFIRE_NULL");
		}

		if(record.isHighlighted(fieldName)) {
			configLabels.addLabelOnTop("REALFIRE_HIGHLIGHT");
		}
	}

	@Override
	public String getDisplayValue(int columnIndex, int rowIndex) {
		// Returns null only when getDataValue does, since null values are already turned into the
		// null string there.
		if(getDataValue(columnIndex, rowIndex) == null) {
			return null;
		}

		String value = TypeUtils.toString(getDataValue(columnIndex, rowIndex));
		// Lookup values resolve to display names when one is found, and the text is cut to 255
		// characters, ellipsis included.
		value = Dtils.firstNotBlank(LookupUtils.resolveDisplayName(state.getConnection(), value), value);
		return StringUtils.abbreviate(value, 255);
	}
}
