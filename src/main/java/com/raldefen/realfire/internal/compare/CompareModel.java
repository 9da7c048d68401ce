/*
 * Holds the state of a key-by-key comparison between two query results for one object. Records on
 * each side are indexed by a key built from the compare-key fields. The union of keys becomes the
 * rows, and fields present on both sides become the columns. The layout decides whether each key
 * or each field is split into a source and a target item, and getRecord uses that split to find
 * the record behind a cell. Edits, pushes, deletes and reverts change the held records and maps,
 * and the change lists report each side's pending records. The filters only narrow the visible
 * lists.
 */
package com.raldefen.realfire.internal.compare;

import com.raldefen.realfire.internal.comparedata.DiffFilter;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.sfsql.utils.SoqlField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class CompareModel {
	private List<SoqlField> fields;
	private LayoutMode layoutMode = LayoutMode.side_by_side;
	private String rowFilter;
	private String fieldFilter;
	private String objectName;
	/**
	 * Records by compare key for each side. Pushes add entries, and reverts or deletes of new
	 * records remove them, so these maps can differ from the query results.
	 */
	private Map<String, SfdcRecord> sourceRecords = new HashMap<>();
	private Map<String, SfdcRecord> targetRecords = new HashMap<>();
	private SoqlQueryState sourceQuery;
	private SoqlQueryState targetQuery;
	private List<ValueItem> allRows;
	private List<ValueItem> visibleRows;
	private List<FieldItem> allFields;
	private List<FieldItem> visibleFields;
	/**
	 * Response names of the fields whose values, joined by "/", form each row key.
	 */
	private List<String> compareKeys = new ArrayList<>();
	private DiffFilter filterMode = DiffFilter.all;

	public CompareModel(LayoutMode layoutMode, SoqlQueryState sourceQuery, SoqlQueryState targetQuery,
			String objectName, List<SoqlField> fields, List<String> compareKeys) {
		this.layoutMode = layoutMode;
		this.sourceQuery = sourceQuery;
		this.targetQuery = targetQuery;
		this.objectName = objectName;
		this.fields = fields;
		// With no compare keys, the first field becomes the only key, so fields must hold at least
		// one entry. The keys must be set before rebuild runs.
		this.compareKeys = Dtils.isBlank(compareKeys) ? Dtils.listOf(fields.get(0).getSoqlResponseName()) : compareKeys;
		rebuild();
	}

	public void setLayoutMode(LayoutMode mode) {
		this.layoutMode = mode;
		rebuild();
	}

	/**
	 * The visible lists are reset to the full lists, so the stored filter text and diff mode are
	 * not reapplied here.
	 */
	private void rebuild() {
		Set<String> keys = new HashSet<>();
		// The key set is the union of both queries and the records already held. Within one query,
		// a later record with the same key replaces the earlier one in its map.
		collectKeys(sourceQuery, sourceRecords, keys);
		collectKeys(targetQuery, targetRecords, keys);
		keys.addAll(sourceRecords.keySet());
		keys.addAll(targetRecords.keySet());
		allRows = buildRows(keys);
		visibleRows = allRows;

		allFields = buildFields();
		visibleFields = allFields;
	}

	/**
	 * Id and compare-key fields are left out because they identify the row, and a field that is
	 * invalid on either connection is dropped. Side by side, each field yields a source column and
	 * a target column tied to their connections. Top to bottom, it yields one column with no
	 * connection, and the row then picks the side.
	 */
	private List<FieldItem> buildFields() {

		List<FieldItem> result = new ArrayList<>();
		SobjectDetails source = sourceQuery.getConnection().getObjectDetails(objectName);
		SobjectDetails target = targetQuery.getConnection().getObjectDetails(objectName);
		for (SoqlField field : fields) {
			if (field.getName().equalsIgnoreCase("id") || Dtils.containsIgnoreCase(compareKeys, field.getSoqlResponseName()))
				continue;
			if(!source.isValidField(field.getSoqlResponseName()) || !target.isValidField(field.getSoqlResponseName())) {
				continue;
			}

			if (layoutMode.isSideBySide()) {
				result.add(new FieldItem(sourceQuery.getConnection(), field.getSoqlResponseName(), ExportScope.source));
				result.add(new FieldItem(targetQuery.getConnection(), field.getSoqlResponseName(), ExportScope.target));
			} else {
				result.add(new FieldItem(null, field.getSoqlResponseName(), ExportScope.source));
			}
		}
		return result;
	}

	/**
	 * Keys sort in natural String order, so "B" precedes "a". Side by side gives one
	 * connectionless row per key, and top to bottom gives a source row followed by a target row.
	 */
	private List<ValueItem> buildRows(Set<String> keys) {
		List<String> list = Dtils.listOf(keys);
		Collections.sort(list);

		List<ValueItem> result = new ArrayList<>();
		for (String key : list) {
			if (layoutMode.isSideBySide()) {
				result.add(new ValueItem(null, key, ExportScope.source));
			} else {
				result.add(new ValueItem(sourceQuery.getConnection(), key, ExportScope.source));
				result.add(new ValueItem(targetQuery.getConnection(), key, ExportScope.target));
			}
		}
		return result;
	}

	private void collectKeys(SoqlQueryState query, Map<String, SfdcRecord> map, Set<String> keys) {
		for (SfdcRecord r : query.getRecords()) {
			String k = keyOf(r);
			if (k != null) {
				String str = TypeUtils.toString(k);
				keys.add(str);
				map.put(str, r);
			}
		}
	}

	/**
	 * Joins the string form of each non-null compare-key value with "/". For example, keys [Name,
	 * City] with Name "Acme" and City null give "Acme", the same key as a record holding only Name
	 * "Acme".
	 */
	private String keyOf(SfdcRecord r) {
		List<String> tmp = new ArrayList<>();
		for (String field : compareKeys) {
			String val = TypeUtils.toString(r.getValue(field));
			if (val != null)
				tmp.add(val);
		}
		return Dtils.join(tmp, "/");
	}

	public List<ValueItem> getRows() {
		return visibleRows;
	}

	public List<FieldItem> getVisibleFields() {
		return visibleFields;
	}

	public Object getValue(FieldItem field, ValueItem row) {
		SfdcRecord r = getRecord(field, row);
		if (r != null)
			return r.getValue(field.getFieldName());
		return null;

	}

	/**
	 * Only usable top to bottom, where rows carry a connection. Sides are told apart by connection
	 * id.
	 */
	private boolean belongsToSource(ValueItem row) {
		return sourceQuery.getConnection().getId().equals(row.getConnection().getId());
	}

	/**
	 * Only usable side by side, where columns carry a connection.
	 */
	private boolean fieldBelongsToSource(FieldItem field) {
		return sourceQuery.getConnection().getId().equals(field.getConnection().getId());
	}

	public List<SoqlField> getFields() {
		return fields;
	}

	public boolean hasRecord(FieldItem column, ValueItem row) {
		SfdcRecord r = getRecord(column, row);
		if (r != null)
			return true;
		else
			return false;
	}

	/**
	 * Compares the string forms of the field in both records regardless of layout, and a missing
	 * record counts as a null value.
	 */
	public boolean isValueChanged(FieldItem fieldInfo, ValueItem row) {
		SfdcRecord sr = getSourceRecord(row);
		String v1 = TypeUtils.toString(sr == null ? null : sr.getValue(fieldInfo.getFieldName()));

		SfdcRecord tr = getTargetRecord(row);
		String v2 = TypeUtils.toString(tr == null ? null : tr.getValue(fieldInfo.getFieldName()));

		return Dtils.isUpdated(v1, v2);
	}

	public boolean isRecordUpdated(FieldItem col, ValueItem row) {
		SfdcRecord r = getRecord(col, row);
		if (r != null && r.isUpdated(col.getFieldName()))
			return true;
		return false;
	}

	public void setFilterMode(DiffFilter filter) {
		this.filterMode = filter;
		applyRowFilter();
	}

	public void setRowFilter(String filter) {
		this.rowFilter = Dtils.emptyIfNull(filter).toLowerCase();
		applyRowFilter();
	}

	/**
	 * With no text and mode all, the full list is shared rather than copied.
	 */
	private void applyRowFilter() {
		if (Dtils.isBlank(rowFilter) && filterMode == DiffFilter.all) {
			visibleRows = allRows;
		} else {
			visibleRows = allRows.stream().filter(r -> matchesFilter(r)).collect(Collectors.toList());
		}
	}

	private boolean matchesFilter(ValueItem r) {
		// The filter text was lowercased but not trimmed when set, and it matches as a substring
		// of the lowercased key. A row that fails the text test never reaches the diff-mode check.
		boolean flag = Dtils.isBlank(rowFilter) ? true : r.getKey().toLowerCase().contains(rowFilter);
		if (flag && filterMode != DiffFilter.all) {
			switch (filterMode) {
			case changed:
				return isChanged(r);
			case modified:
				return isModified(r);
			case added:
				return isAdded(r);
			case deleted:
				return isDeleted(r);
			case difference:
				return isDifference(r);
			case same:
				return !isDifference(r);
			case error:
				return hasError(r);
			}
		}
		return flag;
	}

	/**
	 * Looks for pending edits rather than differences: a new record on either side, or an updated
	 * value in any visible column. Top to bottom, getRecord with a null column resolves through
	 * the row's connection, and the row stands for one side only.
	 */
	private boolean isChanged(ValueItem r) {
		SfdcRecord sr = layoutMode.isSideBySide() ? getSourceRecord(r) : getRecord(null, r);
		if (sr != null && sr.isNew())
			return true;
		SfdcRecord tr = layoutMode.isSideBySide() ? getTargetRecord(r) : null;
		if (tr != null && tr.isNew())
			return true;
		return visibleFields.stream().filter(c -> isRecordUpdated(c, r)).findAny().isPresent();
	}

	private boolean hasError(ValueItem r) {
		return visibleFields.stream().filter(c -> isErrored(c, r)).findAny().isPresent();
	}

	/**
	 * A key missing on either side, or any visible field whose values differ, counts, so the field
	 * filter changes which rows pass.
	 */
	public boolean isDifference(ValueItem r) {
		if (isAdded(r) || isDeleted(r) || visibleFields.stream().filter(c -> isValueChanged(c, r)).findAny().isPresent())
			return true;
		return false;
	}

	public boolean isModified(ValueItem r) {
		if (isAdded(r) || isDeleted(r) || !visibleFields.stream().filter(c -> isValueChanged(c, r)).findAny().isPresent())
			return false;
		return true;
	}

	public void setFieldFilter(String filter) {
		this.fieldFilter = Dtils.emptyIfNull(filter).toLowerCase().trim();
		applyFieldFilter();
	}

	/**
	 * Only the columns are recomputed here, and visible rows keep their last filtering until
	 * applyRowFilter runs again.
	 */
	private void applyFieldFilter() {
		if (Dtils.isBlank(fieldFilter))
			visibleFields = allFields;
		else
			visibleFields = allFields.stream().filter(f -> f.getUILabel().toLowerCase().contains(fieldFilter))
					.collect(Collectors.toList());
	}

	/**
	 * For example, 10 of 40 rows and all 6 fields visible give "Showing 10 of 40 Values and 6
	 * Fields (Compared by: ...)".
	 */
	public String getSummary() {

		String rv = allRows.size() == visibleRows.size() ? visibleRows.size() + " Values" : visibleRows.size() + " of "
				+ allRows.size() + " Values";
		String cv = allFields.size() == visibleFields.size() ? visibleFields.size() + " Fields" : visibleFields.size()
				+ " of " + allFields.size() + " Fields";

		return "Showing " + rv + " and " + cv + " (Compared by: " + Dtils.toSpacedCsv(compareKeys) + ")";
	}

	/**
	 * A key held only by the source counts as added, and one held only by the target counts as
	 * deleted. With neither record, both methods return true.
	 */
	public boolean isAdded(ValueItem row) {
		SfdcRecord tr = getTargetRecord(row);
		return tr == null ? true : false;
	}

	public boolean isDeleted(ValueItem row) {
		SfdcRecord sr = getSourceRecord(row);
		return sr == null ? true : false;
	}

	public boolean isDeletedValue(FieldItem fs, ValueItem item) {
		SfdcRecord r = getRecord(fs, item);
		if (r != null && r.isDeleted())
			return true;
		return false;

	}

	/**
	 * Held records, including ones added by pushes, are re-indexed under the new keys before
	 * rebuild merges the query records back in. Records that produce the same new key collapse
	 * into one entry.
	 */
	public void setCompareKeys(List<String> compareKeys) {
		this.compareKeys = compareKeys;
		sourceRecords = rekey(sourceRecords);
		targetRecords = rekey(targetRecords);
		rebuild();
	}

	private Map<String, SfdcRecord> rekey(Map<String, SfdcRecord> map) {
		Map<String, SfdcRecord> result = new HashMap<>();
		for (SfdcRecord r : map.values()) {
			String k = keyOf(r);
			if (k != null)
				result.put(k, r);
		}
		return result;
	}

	/**
	 * A new record accepts only createable fields and an existing one only updateable fields,
	 * judged by the record's own connection. Any other write is dropped without notice.
	 */
	public void setValue(FieldItem fs, ValueItem item, Object newValue) {
		SfdcRecord r = getRecord(fs, item);
		if (r != null) {
			if (r.isNew()) {
				if (r.getConnection().getObjectDetails(objectName).getField(fs.getFieldName()).isCreateable())
					r.updateField(fs.getFieldName(), newValue);
			}

			if (!r.isNew()) {
				if (r.getConnection().getObjectDetails(objectName).getField(fs.getFieldName()).isUpdateable())
					r.updateField(fs.getFieldName(), newValue);
			}
		}
	}

	public List<SfdcRecord> getSourceChanges() {
		return sourceRecords.values().stream().filter(r -> r.isNew() || r.isUpdated() || r.isDeleted())
				.collect(Collectors.toList());
	}

	public List<SfdcRecord> getTargetChanges() {
		return targetRecords.values().stream().filter(r -> r.isNew() || r.isUpdated() || r.isDeleted())
				.collect(Collectors.toList());
	}

	public String getObjectName() {
		return objectName;
	}

	public boolean isErrored(FieldItem col, ValueItem row) {
		SfdcRecord r = getRecord(col, row);
		if (r != null && r.isErrored())
			return true;
		return false;
	}

	public String getErrorText(FieldItem col, ValueItem row) {
		if (isErrored(col, row))
			return Dtils.join(getRecord(col, row).getErrors(), "\n");
		return null;
	}

	/**
	 * Nothing happens without a source record. A missing target record is created as new under the
	 * row key and filled with every creatable source value, and in that case the column plays no
	 * part. Otherwise only this column is copied, and only if the target may update it.
	 */
	public void pushToTarget(FieldItem col, ValueItem row) {
		SfdcRecord sr = getSourceRecord(row);
		if (sr == null)
			return;

		SfdcRecord tr = getTargetRecord(row);
		if (tr == null) {
			tr = new SfdcRecord();
			tr.setNew(true);
			targetRecords.put(row.getKey(), tr);
			copyCreatableFields(sr, targetQuery.getConnection(), tr);
		} else {
			SobjectDetails od = targetQuery.getConnection().getObjectDetails(objectName);
			if (isUpdatable(od, col.getFieldName())) {
				tr.updateField(col.getFieldName(), sr.getValue(col.getFieldName()));
			}
		}
	}

	public void pushToSource(FieldItem col, ValueItem row) {
		SfdcRecord tr = getTargetRecord(row);
		if (tr == null)
			return;

		SfdcRecord sr = getSourceRecord(row);
		if (sr == null) {
			sr = new SfdcRecord();
			sr.setNew(true);
			sourceRecords.put(row.getKey(), sr);
			copyCreatableFields(tr, sourceQuery.getConnection(), sr);
		} else {
			SobjectDetails od = sourceQuery.getConnection().getObjectDetails(objectName);
			if (isUpdatable(od, col.getFieldName())) {
				sr.updateField(col.getFieldName(), tr.getValue(col.getFieldName()));
			}
		}

	}

	/**
	 * Takes every column field plus the compare keys, which gives the new record the values its
	 * row key is built from. It skips null values, fields not creatable on the receiving
	 * connection, and reference fields.
	 */
	private void copyCreatableFields(SfdcRecord from, SalesforceConnection conn, SfdcRecord to) {
		SobjectDetails od = conn.getObjectDetails(objectName);
		List<String> fields = allFields.stream().map(r -> r.getFieldName()).collect(Collectors.toList());
		fields.addAll(compareKeys);
		for (String field : fields) {
			if (from.getValue(field) == null || !isCreatable(od, field) || od.getField(field).isReference())
				continue;
			to.setField(field, from.getValue(field));
		}
	}

	private boolean isCreatable(SobjectDetails od, String field) {
		if (od.isValidField(field) && od.getField(field).isCreateable())
			return true;
		return false;
	}

	private boolean isUpdatable(SobjectDetails od, String field) {
		if (od.isValidField(field) && od.getField(field).isUpdateable())
			return true;
		return false;
	}

	/**
	 * Side by side, the column's connection picks the side, and top to bottom the row's connection
	 * does. In each layout the other item has no connection.
	 */
	public SfdcRecord getRecord(FieldItem col, ValueItem row) {
		if (layoutMode.isSideBySide()) {
			return fieldBelongsToSource(col) ? getSourceRecord(row) : getTargetRecord(row);
		} else {
			return belongsToSource(row) ? getSourceRecord(row) : getTargetRecord(row);
		}
	}

	/**
	 * Matches by identity against the source entry, and any other record is taken to belong to the
	 * target.
	 */
	private void removeRecord(SfdcRecord r, ValueItem row) {
		if (r == sourceRecords.get(row.getKey())) {
			sourceRecords.remove(row.getKey());
		} else {
			targetRecords.remove(row.getKey());
		}
	}

	public SfdcRecord getSourceRecord(ValueItem row) {
		return sourceRecords.get(row.getKey());
	}

	public SfdcRecord getTargetRecord(ValueItem row) {
		return targetRecords.get(row.getKey());
	}

	public Object getSourceValue(FieldItem col, ValueItem row) {
		SfdcRecord r = getSourceRecord(row);
		return r == null ? null : r.getValue(col.getFieldName());
	}

	public Object getTargetValue(FieldItem col, ValueItem row) {
		SfdcRecord r = getTargetRecord(row);
		return r == null ? null : r.getValue(col.getFieldName());
	}

	/**
	 * Errors are cleared first. A new record is removed, which empties that side of the row, a
	 * deleted record is restored, and otherwise only this column's change is undone.
	 */
	public void revertValue(FieldItem col, ValueItem row) {
		SfdcRecord r = getRecord(col, row);
		if (r != null) {
			r.clearErrors();
			if (r.isNew()) {
				removeRecord(r, row);
			} else if (r.isDeleted()) {
				r.setDeleted(false);
			} else {
				r.clearChanges(col.getFieldName());
			}
		}
	}

	public List<String> getCompareKeys() {
		return compareKeys;
	}

	public boolean isNewRecord(FieldItem column, ValueItem row) {
		SfdcRecord r = getRecord(column, row);
		return r == null ? false : r.isNew();
	}

	/**
	 * A new record is simply removed, while an existing one is flagged so it appears among the
	 * changes.
	 */
	public void deleteSourceRecord(FieldItem column, ValueItem row) {
		SfdcRecord r = getSourceRecord(row);
		if (r != null) {
			if (r.isNew()) {
				removeRecord(r, row);
			} else {
				r.setDeleted(true);
			}
		}

	}

	public void deleteTargetRecord(FieldItem column, ValueItem row) {
		SfdcRecord r = getTargetRecord(row);
		if (r != null) {
			if (r.isNew()) {
				removeRecord(r, row);
			} else {
				r.setDeleted(true);
			}
		}

	}

	/**
	 * Iterates over a copy of the keys so entries can be removed inside the loop, and r must have
	 * an id.
	 */
	public void removeMatching(boolean source, SfdcRecord r) {
		Map<String, SfdcRecord> map = source ? sourceRecords : targetRecords;
		for (String k : Dtils.listOf(map.keySet())) {
			SfdcRecord tr = map.get(k);
			if (tr != null && r.getId().equals(tr.getId()))
				map.remove(k);
		}
	}

	/**
	 * Checks run in this order, so a row with no record on either side reports Deleted.
	 */
	public String getRowStatus(ValueItem r) {
		if (isDeleted(r))
			return "Deleted";
		if (isAdded(r))
			return "Added";
		if (isDifference(r))
			return "Modified";
		return "Same";
	}
}
