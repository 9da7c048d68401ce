package com.raldefen.realfire.internal.view.soqlresult;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SoqlField;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;

/**
 * The grid's view of a SoqlResultView's records, over a SoqlDataModel. In grid layout records are
 * rows and fields columns; form layout swaps them. Cell methods take the column first, except
 * getFieldAt and getCellText, which take the row first like their callers.
 */
public class GridModel {
	private final SoqlDataModel data;
	private final RecordsViewOptions options;
	private final SoqlResultView view;
	private boolean formMode;

	public GridModel(SoqlResultView view, RecordsViewOptions options, boolean formMode) {
		this.view = view;
		this.options = options;
		this.formMode = formMode;
		this.data = new SoqlDataModel(new SoqlResultHost() {
			@Override
			public boolean isShowFieldInfo() {
				return view.isShowFieldInfo();
			}

			@Override
			public void updateFieldValue(SfdcRecord record, String fieldName, Object value) {
				view.setRecordValue(record, fieldName, value);
			}
		}, options, !formMode);
	}

	public void applyState(SoqlQueryState state) {
		data.setQueryState(state);
	}

	/**
	 * The four toolbar toggles hide null fields, false-only checkbox fields, system fields and
	 * formula fields.
	 */
	public void applyToolbarState(boolean hideNulls, boolean hideFalseCheckboxes, boolean hideSystem, boolean hideFormulas) {
		data.setFilters(hideNulls, hideFalseCheckboxes, hideSystem, hideFormulas);
	}

	/**
	 * Re-applies the field and record filters after more records arrived.
	 */
	public void rebuildLayers() {
		data.refreshIfFiltering();
		data.reload();
	}

	/**
	 * Saved deletes leave the record list, so the shown records are filtered again.
	 */
	public void reloadRecords() {
		data.reload();
	}

	public long getTotalCount() {
		return data.getDisplayedRecords().size();
	}

	public boolean isHighlightDifferences() {
		return data.isGrouped();
	}

	/**
	 * On, it marks the fields whose value differs between records.
	 */
	public void setHighlightDifferences(boolean highlightDifferences) {
		data.setGrouped(highlightDifferences);
	}

	public void setFormMode(boolean formMode) {
		this.formMode = formMode;
		data.setChildMode(!formMode);
	}

	public void sortColumn(int column, SortDirectionEnum direction, Consumer<Boolean> callback) {
		data.sortByColumn(column, direction, callback);
	}

	/**
	 * Field filter: only fields whose name matches stay.
	 */
	public void filterFields(String text, boolean force, Runnable callback) {
		data.filterFields(text, force, callback);
	}

	/**
	 * Record search: only records with a matching value stay, and matches are highlighted.
	 */
	public void filterRecords(String text, boolean force, Runnable callback) {
		data.filterRecords(text, force, callback);
	}

	public SfdcRecord getRecordAt(int index) {
		return data.getRecord(index);
	}

	public SfdcRecord getRecordAt(int column, int row) {
		return data.getRecordAt(row, column);
	}

	public Object getValueAt(int column, int row) {
		return data.getCellValue(row, column);
	}

	/**
	 * Child relationships show as a record count.
	 */
	public Object getDisplayValueAt(int column, int row) {
		return data.getDisplayValue(row, column);
	}

	/**
	 * Nothing is written when the value is unchanged. The view checks and converts the value.
	 */
	public void setValueAt(int column, int row, Object value) {
		if (!Dtils.isUpdated(getValueAt(column, row), value))
			return;

		view.setRecordValue(data.getRecordAt(row, column), data.getFieldAt(row, column).getName(), value);
	}

	/**
	 * An errored record shows its errors in place of the value.
	 */
	public String getCellText(int row, int column) {
		if (row < 0 || column < 0)
			return null;

		SfdcRecord record = isCountQuery() ? null : data.getRecordAt(row, column);
		if (record != null && record.isErrored())
			return Dtils.toSpacedCsv(record.getErrors());

		return TypeUtils.toString(data.getDisplayValue(row, column));
	}

	public SobjectField getFieldAt(int row, int column) {
		SobjectDetails sobject = data.getQueryState() == null ? null : data.getQueryState().getSobject();
		if (sobject == null || isCountQuery())
			return null;

		return sobject.getField(data.getFieldAt(row, column).getSoqlGridColumnName());
	}

	public SoqlField getSoqlFieldAt(int index) {
		return data.getDisplayedField(index);
	}

	public SoqlField getSoqlFieldAt(int column, int row) {
		return data.getFieldAt(row, column);
	}

	public List<SoqlField> getSoqlFields() {
		return data.getDisplayedFields();
	}

	public List<SoqlField> getColumnFields() {
		return data.getDisplayedFields();
	}

	public boolean isMultiValue(SfdcRecord record, String fieldName) {
		return data.isGrouped() && data.isMultiValue(record, fieldName);
	}

	public boolean isCountQuery() {
		return data.getQueryState() != null && data.getQueryState().isCountQuery();
	}

	public boolean isReadOnly() {
		return options.isReadOnly();
	}

	/**
	 * Row header text: the record number in grid layout, the field name in form layout.
	 */
	public Object getRowHeader(int row) {
		return data.getRowHeaderText(row);
	}

	/**
	 * Column header text: the field name in grid layout, the record number in form layout.
	 */
	public String getColumnHeader(int column) {
		if (!formMode && !isCountQuery() && data.getQueryState().getSobject() == null)
			return data.getDisplayedField(column).getSoqlResponseName();

		return data.getColumnHeaderText(column);
	}

	public int getRowCount() {
		return data.getRowCount();
	}

	public int getColumnCount() {
		return data.getColumnCount();
	}

	public int getColumnWidth(int column) {
		return data.getColumnWidth(column);
	}
}
