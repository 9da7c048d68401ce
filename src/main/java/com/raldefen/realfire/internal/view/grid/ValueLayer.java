package com.raldefen.realfire.internal.view.grid;

import com.raldefen.realfire.internal.common.grid.RowDataProvider;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Column header of the form view: one column per record. A child record whose parent is known is
 * labelled with the parent's values of the given fields, e.g. "Record 2 (001xx - Acme)".
 */
public class ValueLayer implements RowDataProvider {

	private SoqlQueryState state;
	private List<String> parentFields;

	public ValueLayer(SoqlQueryState state, List<String> parentFields) {
		this.state = state;
		this.parentFields = parentFields;
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		String label = "Record " + (columnIndex + 1);
		SfdcRecord record = state.getRecord(columnIndex);
		SfdcRecord parentRecord = record == null ? null : record.getParentRecord();
		if (parentRecord == null || parentFields == null || parentFields.isEmpty()) {
			return label;
		}
		return label + " (" + parentFields.stream().map(parentRecord::getString).filter(StringUtils::isNotBlank)
				.collect(Collectors.joining(" - ")) + ")";
	}

	@Override
	public int getColumnCount() {
		return state.getRecords() == null ? 0 : state.getRecords().size();
	}

	@Override
	public int getColumnWidth(int columnIndex) {
		return parentFields == null || parentFields.isEmpty() ? 200 : 300;
	}
}
