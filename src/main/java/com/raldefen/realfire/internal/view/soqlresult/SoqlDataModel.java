/*
 * Wraps a SOQL query result as a grid that can be shown either way round: in child mode rows are
 * records and columns are fields, otherwise rows are fields and columns are records. A count query
 * collapses the grid to a single cell. setQueryState and setFilters rebuild the field list by
 * dropping fields whose values are all null or false, system fields and calculated fields as
 * requested. That list, and its searchable subset, feed the field and record text searches. Both
 * searches run in the background with a per-search cancel flag, so a newer search discards an
 * older result. The grid accessors index only into the displayed record and field lists.
 */
package com.raldefen.realfire.internal.view.soqlresult;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.actions.UiUtils;
import com.raldefen.realfire.internal.common.TextFilter;
import com.raldefen.realfire.internal.connection.LookupUtils;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.query.SoqlField;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoqlDataModel {
	private static final Logger logger = LoggerFactory.getLogger(SoqlDataModel.class);
	private TextFilter searchFilter = new TextFilter(false);
	private List<SfdcRecord> displayedRecords = new ArrayList<>();
	private AtomicBoolean recordSearchCancelled = new AtomicBoolean();
	private List<SoqlField> displayedFields = new ArrayList<>();
	private TextFilter fieldFilter = new TextFilter(false);
	private AtomicBoolean fieldSearchCancelled = new AtomicBoolean();
	private SoqlQueryState queryState;
	private List<SoqlField> searchableFields = new ArrayList<>();
	private SobjectDetails sobject;
	private SoqlResultHost hostView;
	private SoqlQueryConfig config;
	private List<String> parentFieldNames;
	private boolean childMode;
	private boolean grouped;
	/**
	 * Maps a lower-cased response name to whether the records hold more than one distinct value.
	 * It is filled only by setGrouped(true).
	 */
	private Map<String, Boolean> multiValueFields = new HashMap<>();
	private boolean nonNullOnly;
	private boolean excludeFalseOnly;
	private boolean hideSystemFields;
	private boolean hideCalculated;
	private List<SoqlField> allFields;
	/**
	 * Keys combine connection id, sobject name and field name, and match regardless of case.
	 */
	private Map<String, SobjectField> fieldCache = Dtils.newMapIgnoreCase();

	public SoqlDataModel(SoqlResultHost hostView, SoqlQueryConfig config, boolean childMode) {
		this.hostView = hostView;
		this.config = config;
		this.childMode = childMode;
		parentFieldNames = UiUtils.copyList(config.getParentFieldNames());
	}

	public void setQueryState(SoqlQueryState newState) {
		queryState = newState;
		sobject = queryState.getSobject();
		// All records are shown until filterRecords runs again. reload reapplies both searches.
		displayedRecords = newState.getRecords(); 
		// Grouping data describes the previous records, so it is dropped here and rebuilt only by
		// another setGrouped(true) call.
		multiValueFields.clear();
		applyFilters();
	}

	private SobjectField lookupField(String name) {
		if (queryState == null || queryState.getConnection() == null || queryState.getSobject() == null) {
			return null;
		}
		String key = queryState.getConnection().getId() + "/" + queryState.getSobject().getName() + "." + name; 
		if (!fieldCache.containsKey(key)) {
			// The containsKey check means a null result is cached as well and is not requested
			// again.
			fieldCache.put(key, queryState.getConnection().getFinalField(queryState.getSobject(), name));
		}
		return fieldCache.get(key);
	}

	private void applyFilters() {
		if (queryState == null) {
			return;
		}
		
		List<SoqlField> fields = new ArrayList<>();
		// With no records the scan is skipped and every query field is kept.
		if ((nonNullOnly || excludeFalseOnly) && getAllRecords().size() > 0) {
			for (SoqlField field : queryState.getFields()) {
				// A field is kept if any record passes. findAny stops looking once one match is
				// found.
				boolean match = getAllRecords().parallelStream().filter(r -> {
					Object v = r.getValue(field.getSoqlResponseName());
					// Dotted names such as "Account.Name" fall back to the parent value when the
					// direct lookup gives null.
					if (v == null && field.getSoqlResponseName().indexOf(".") >= 0) {
						v = r.getParentValueOrNull(field.getSoqlResponseName());
					}
					boolean t1 = (!nonNullOnly || v != null);
					// Only a Boolean false fails this test. Nulls and non-Boolean values pass, so
					// a checkbox that is false in every record hides its column.
					boolean t2 = (!excludeFalseOnly || v == null || !(v instanceof Boolean) || (Boolean) v);
					// With both flags a record must hold a value that is non-null and not false.
					// Otherwise only the enabled test applies.
					if (excludeFalseOnly && nonNullOnly) {
						return t1 && t2 ? true : false;
					} else if (excludeFalseOnly) {
						return t2;
					} else if (nonNullOnly) {
						return t1;
					}
					return true;
				}).findAny().isPresent();
				if (match) {
					fields.add(field);
				}
			}
		} else {
			fields = queryState.getFields();
		}
		
		if (hideSystemFields) {
			fields = fields.stream().filter(x -> !UiUtils.isSystemField(x.getName())).collect(Collectors.toList());
		}
		if (hideCalculated) {
			fields = fields.stream().filter(x -> { 
				// A field unknown to the sobject, or any field when there is no sobject, is kept.
				SobjectField f2 = sobject == null ? null : sobject.getField(x.getSoqlGridColumnName());
				if (f2 != null && f2.isCalculated())
					return false;
				return true;
			}).collect(Collectors.toList());
		}
		// Without sobject metadata every remaining field is searchable.
		searchableFields = sobject == null ? fields : fields.stream().filter(f -> isSearchableField(f)).collect(Collectors.toList());
		this.allFields = fields; 
		displayedFields = fields; 
		// Forced so the field text filter is reapplied to the new field list even though its text
		// is unchanged.
		filterFields(fieldFilter.getText(), true, null);
	}

	/**
	 * A field whose metadata cannot be found counts as searchable. Only known fields that are not
	 * text, date or datetime are excluded.
	 */
	private boolean isSearchableField(SoqlField soqlField) {
		SobjectField field = lookupField(soqlField.getName());
		if (field != null && !field.isTypeTextBased() && !field.isTypeDatetime() && !field.isTypeDate()) {
			return false;
		}
		return true;
	}
	
	public SoqlQueryState getQueryState() {
		return queryState;
	}

	public void filterRecords(String text, boolean force, Runnable callback) {
		if (!force && !searchFilter.isChanged(text)) {
			return;
		}
		this.searchFilter.setText(text);
		// Marks any running record search as cancelled before deciding what to do.
		recordSearchCancelled.set(true);
		
		// An empty search restores all records and clears their highlights synchronously, and runs
		// the callback on the caller's thread.
		if (searchFilter.isEmpty()) {
			this.displayedRecords = this.getAllRecords();
			displayedRecords.forEach(r -> r.clearHighlights());
			if (callback != null) callback.run();
			return;
		}
		// Each search gets its own flag, captured by its task. The next search sets it through
		// recordSearchCancelled, which stops this one.
		AtomicBoolean flag = new AtomicBoolean();
		recordSearchCancelled = flag;
		UiUtils.runInBackground(() -> {
			// Keeps records for which highlightIfMatches returns true over the searchable fields.
			// Once the flag is set, every remaining record is rejected.
			List<SfdcRecord> res = this.getAllRecords().parallelStream().filter(r -> flag.get() ? false : r.highlightIfMatches(searchFilter, searchableFields)).collect(Collectors.toList());
			// A cancelled result is dropped so an older search cannot overwrite a newer one.
			if (flag.get())
				return;
			this.displayedRecords = res;
			if (callback != null) UiUtils.runInUi(callback);
		});
	}

	/**
	 * Same cancel pattern as filterRecords, but it matches the filter text against each field's
	 * response name.
	 */
	public void filterFields(String text, boolean force, Runnable callback) {
		if (!force && !fieldFilter.isChanged(text)) {
			return;
		}
		this.fieldFilter.setText(text);
		this.fieldSearchCancelled.set(true);
		if (fieldFilter.isEmpty()) {
			this.displayedFields = this.getAllFields();
			if (callback != null) callback.run();
			return;
		}
		AtomicBoolean flag = new AtomicBoolean();
		fieldSearchCancelled = flag;
		UiUtils.runInBackground(() -> {
			List<SoqlField> res = new ArrayList<>();
			boolean cancelled = false;
			// The flag is checked on each field so that a newer search stops this loop early.
			for (int i = 0; i < getAllFields().size(); i++) {
				if (flag.get()) {
					cancelled = true; 
					break;
				}
				SoqlField r = getAllFields().get(i);
				if (fieldFilter.matches(r.getSoqlResponseName())) {
					res.add(r);
				}
			}
			if (cancelled) 
				return;
			this.displayedFields = res;
			if (callback != null) UiUtils.runInUi(callback);
		});
	}

	public List<SfdcRecord> getAllRecords() {
		return queryState.getRecords();
	}

	public List<SfdcRecord> getDisplayedRecords() {
		return displayedRecords;
	}

	public List<SoqlField> getAllFields() {
		return allFields;
	}

	public List<SoqlField> getDisplayedFields() {
		return displayedFields;
	}
	
	public SfdcRecord getRecord(int rowIndex) {
		return displayedRecords.get(rowIndex);
	}

	public SfdcRecord getRecordAt(int rowIndex, int colIndex) {
		// Child mode takes the record from the row, otherwise from the column. getFieldAt does the
		// reverse.
		return getRecord(isChildMode() ? rowIndex : colIndex);
	}

	public SoqlField getDisplayedField(int rowIndex) {
		return displayedFields.get(rowIndex);
	}

	public SoqlField getFieldAt(int rowIndex, int colIndex) {
		return getDisplayedField(isChildMode() ? colIndex : rowIndex);
	}

	/**
	 * Sorts the displayed records in place in the background, using the field at the given
	 * displayed-field position. The callback gets false when there is nothing to sort or the field
	 * is unknown. It gets true after sorting, even if the sort threw and only logged the error.
	 */
	public void sortByColumn(int column, SortDirectionEnum direction, Consumer<Boolean> callback) {
		if (getDisplayedRecords().isEmpty() || queryState == null || queryState.getSobject() == null) {
			callback.accept(false);
			return;
		}
		SoqlField soqlField = getDisplayedField(column);
		SobjectField field = queryState.getSobject().getField(soqlField.getName());
		if (field == null) {
			UiUtils.showError("Field " + soqlField + " cannot be sorted!");
			callback.accept(false);
		} else {
			UiUtils.runInBackground(() -> { 
				try {
					getDisplayedRecords().sort((r1, r2) -> queryState.sortRecords(r1, r2, field, direction));
				} catch (Exception e) {
					logger.error("Error sorting the records. " + e.getMessage());
				}
				UiUtils.runInUi(() -> { 
					callback.accept(true);
				});
			});
		}
	}

	public int getRowCount() {
		if (queryState == null)
			return 0;
		if (queryState.isCountQuery())
			return 1;
		if (isChildMode())
			return getDisplayedRecords().size();
		else
			return getDisplayedFields().size();
	}

	public String getRowHeaderText(int rowIndex) {
		if (queryState.isCountQuery())
			return "Count";
		if (isChildMode()) {
			// With parent field names set, for example Name, a header reads "Record 3 (Acme)".
			// Blank values are skipped in the joined text.
			SfdcRecord record = getRecord(rowIndex).getParentRecord();
			if (record != null && !parentFieldNames.isEmpty())
				return "Record " + (rowIndex + 1) + " (" + parentFieldNames.stream().map(x -> record.getString(x)).filter(x -> StringUtils.isNotBlank(x)).collect(Collectors.joining(" - ")) + ")";
			return "Record " + (rowIndex + 1);
		}
		// Outside child mode a negative row gives no header.
		if (rowIndex < 0)
			return null;
		String name = getDisplayedField(rowIndex).getName();
		SobjectField f = lookupField(name);
		if (f != null && hostView.isShowFieldInfo()) {
			return name + " (" + f.getFieldInfoString() + ")";
		} else
			return name;
	}

	public String getColumnHeaderText(int columnIndex) {
		if (queryState.isCountQuery())
			return "1";
		if (isChildMode()) {
			String name = getDisplayedField(columnIndex).getSoqlGridColumnName();
			SobjectField f = queryState.getSobject().getField(name);
			if (f != null && hostView.isShowFieldInfo()) {
				return f.getName() + " (" + f.getFieldInfoString() + ")";
			} else
				return name;
		} else {
			SfdcRecord record = getRecord(columnIndex);
			if (record == null)
				return null;
			SfdcRecord parentRecord = record.getParentRecord();
			// Column headers use the config's parent field names directly, while row headers use
			// the copy taken at construction.
			if (parentRecord != null && !config.getParentFieldNames().isEmpty())
				return (columnIndex + 1) + " (" + config.getParentFieldNames().stream().map(x -> parentRecord.getString(x)).filter(x -> StringUtils.isNotBlank(x)).collect(Collectors.joining(" - ")) + ")";
			// Headers are 1-based, so column 0 shows "1".
			return (columnIndex + 1) + "";
		}
	}

	public int getColumnCount() {
		if (queryState == null)
			return 0;
		if (queryState.isCountQuery())
			return 1;
		if (queryState.getRecords() == null)
			return 0;
		if (isChildMode())
			return getDisplayedFields().size();
		else
			return getDisplayedRecords().size();
	}

	/**
	 * Width is 200 in child mode. Otherwise it is 50 for the short numeric headers, or 300 when
	 * headers carry parent field values.
	 */
	public int getColumnWidth(int columnIndex) {
		if (isChildMode())
			return 200;
		else if (parentFieldNames.isEmpty())
			return 50;
		else
			return 300;
	}

	public String getCellText(int row, int column) {
		// An errored record shows its errors instead of a value. Any exception here is ignored and
		// falls through to the normal value lookup.
		try {
			SfdcRecord r = getRecord(isChildMode() ? row : column);
			if (r.isErrored()) {
				return Dtils.toSpacedCsv(r.getErrors());
			}
		} catch (Exception e) {}
		String value = TypeUtils.toString(getCellValue(row, column));
		// Prefers the display name that LookupUtils resolves, when it is not blank, over the raw
		// value. StringUtils.abbreviate caps the text at 255 characters.
		return StringUtils.abbreviate(Dtils.firstNotBlank(LookupUtils.resolveDisplayName(queryState.getConnection(), value), value), 255);
	}

	public Object getCellValue(int row, int column) {
		if (row < 0 || column < 0)
			return null;
		if (queryState.isCountQuery())
			return queryState.getTotalSize();
		if (isChildMode()) {
			String name = getDisplayedField(column).getName();
			return queryState.getValue(getRecord(row), name);
		} else {
			// Outside child mode the value is read by response name, while child mode reads it by
			// field name.
			String name = getDisplayedField(row).getSoqlResponseName();
			return queryState.getValue(getRecord(column), name);
		}
	}
	
	public Object getDisplayValue(int row, int column) {
		if (queryState.isCountQuery())
			return queryState.getTotalSize();
		Object value = getCellValue(row, column);
		String name = getFieldAt(row,  column).getSoqlResponseName();
		// A nested record set shows its size, for example "2 Record(s)". A child relationship
		// field without a record set shows "0 Record(s)".
		if (value instanceof SfdcRecordSet) {
			value = ((SfdcRecordSet) value).getRecords().size() + " Record(s)";
		} else if (queryState.getSobject().isChildField(name)) {
			value = "0 Record(s)";
		}
		return value;
	}
	
	public void setCellValue(int row, int column, Object value) {
		// Unchanged values are skipped, so the host is asked to update only on a real edit. Update
		// failures are shown as an error.
		if (!Dtils.isUpdated(getCellValue(row, column), value)) {
			return;
		}
		try {
			hostView.updateFieldValue(getRecord(isChildMode() ? row : column), getDisplayedField(isChildMode() ? column : row).getName(), value);
		} catch (Exception e) {
			UiUtils.showError(e.getMessage());
		} 
	}

	public void setChildMode(boolean childMode) {
		this.childMode = childMode;
	}

	/**
	 * A count query overrides child mode, so its single cell always uses the field-rows layout.
	 */
	private boolean isChildMode() {
		if (childMode && !queryState.isCountQuery())
			return true;
		return false;
	}

	public SobjectField getFieldDefinition(int rowIndex, int columnIndex) {
		return queryState.getSobjectField(isChildMode() ? columnIndex : rowIndex);
	}

	/**
	 * Forcing both searches reapplies the current texts to the current data.
	 */
	public void reload() {
		filterRecords(searchFilter.getText(), true, null);
		filterFields(fieldFilter.getText(), true, null);
	}

	public boolean isGrouped() {
		return grouped;
	}

	/**
	 * For each field, counts the distinct string values across all records, with null counted as
	 * "null", and marks the field multi-valued unless exactly one distinct value remains. Values
	 * A, A and B give two distinct values, so the field is multi-valued. No records give zero
	 * distinct values, which also counts as multi-valued.
	 */
	public SoqlDataModel setGrouped(boolean grouped) {
		this.grouped = grouped;
		multiValueFields.clear();
		if (grouped) {
			getAllFields().stream().forEach(f -> {
				String lc = f.getSoqlResponseName().toLowerCase();
				if (!multiValueFields.containsKey(lc)) {
					Map<String, String> map = new HashMap<>();
					for (SfdcRecord e : getAllRecords()) {
						map.put(Dtils.firstNotNull(TypeUtils.toString(e.getValue(f.getSoqlResponseName())), "null"), ""); 
					}
					multiValueFields.put(lc, map.size() != 1 ? true : false);
				}
			});
		}
		return this;
	}

	/**
	 * Unknown fields and a null name count as single-valued. The lookup lower-cases the name to
	 * match the keys set in setGrouped.
	 */
	public boolean isMultiValue(SfdcRecord record, String fieldName) {
		if (multiValueFields != null && fieldName != null) {
			Boolean value = multiValueFields.get(fieldName.toLowerCase());
			return value == null ? false : value;
		}
		return false;
	}

	/**
	 * Stores all four flags and rebuilds the field lists at once.
	 */
	public void setFilters(boolean nonNullOnly, boolean excludeFalseCheckboxes, boolean hideSystemColumns, boolean hideCalculatedFields) {
		this.nonNullOnly = nonNullOnly;
		this.excludeFalseOnly = excludeFalseCheckboxes;
		this.hideSystemFields = hideSystemColumns;
		this.hideCalculated = hideCalculatedFields;
		applyFilters();
	}
	
	/**
	 * Rebuilds the fields only when the non-null filter is on, since that result depends on the
	 * current record values.
	 */
	public void refreshIfFiltering() {
		if (nonNullOnly) {
			applyFilters();
		}
	}
	
}
