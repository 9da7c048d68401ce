/*
 * Columns are positions in the query's field list. A count query collapses to a single column.
 * Widths come from the hidden-columns list, which is matched ignoring case.
 */
package com.raldefen.realfire.internal.view.grid;

import com.raldefen.realfire.internal.common.grid.RowDataProvider;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;

import java.util.List;

/**
 * Column header of the record grid: one column per query field. Hidden columns get width 0.
 */
public class ReadOnlyGridView implements RowDataProvider {

	private SoqlResultsView parent;
	private SoqlQueryState state;
	private List<String> hiddenColumns;

	public ReadOnlyGridView(SoqlResultsView parent, SoqlQueryState state, List<String> hiddenColumns) {
		this.parent = parent;
		this.state = state;
		this.hiddenColumns = hiddenColumns;
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		if (state.isCountQuery()) {
			// A count query has one column, labelled "Count" whatever the index.
			return "Count";
		}

		String name = state.getFieldSoqlResponseNames().get(columnIndex);
		SobjectField field = state.getSobjectField(columnIndex);
		// Field info is appended only when the field's metadata is known and the view shows field
		// info.
		if (field != null && parent.isShowFieldInfo()) {
			return name + " (" + field.getFieldInfoString() + ")";
		}
		return name;
	}

	@Override
	public int getColumnCount() {
		return state.isCountQuery() ? 1 : state.getFields().size();
	}

	@Override
	public int getColumnWidth(int columnIndex) {
		// With a null list or a count query every column is 150 wide. Example: hidden list ["Id"]
		// and response name "ID" give width 0.
		if (hiddenColumns != null && !state.isCountQuery()) {
			String name = state.getFieldSoqlResponseNames().get(columnIndex);
			if (hiddenColumns.stream().anyMatch(name::equalsIgnoreCase)) {
				return 0;
			}
		}
		return 150;
	}
}
