/*
 * Matches the records of a source and a target SOQL result by a key built from match-field values,
 * and serves rows, columns, cell values and edits to a compare grid. The constructor resolves the
 * match fields and then calls initialize, which fills sourceRecords and targetRecords and builds
 * rows and columns from one shared, sorted key set. canCompareSideBySide chooses between one row
 * per key with single columns and paired source/target rows and columns, and findRecord uses the
 * same test to route each cell to a record. Edits change the SfdcRecord objects in the two maps,
 * and getChangedSourceRecords and getChangedTargetRecords collect the ones that are flagged.
 */
package com.raldefen.realfire.internal.comparedata;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.comparedata.model.CompareDataProfile;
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

public class CompareDataModel {
	private SoqlQueryState targetState;
	private SoqlQueryState sourceState;

	// key is the match field values joined with "/"
	private Map<String, SfdcRecord> sourceRecords = new HashMap<>();
	private Map<String, SfdcRecord> targetRecords = new HashMap<>();

	private List<CompareRecord> allRows;
	
	private List<CompareRecord> rows;
	/**
	 * columns holds every column and feeds copyCreateableValues. visibleColumns is what getColumns
	 * returns and what isRowChanged scans.
	 */
	private List<CompareField> columns, visibleColumns;
	
	private DiffFilter scope = DiffFilter.all;
	private CompareLayout layout = CompareLayout.side_by_side;
	
	private String objectName;
	private CompareDataProfile profile;
	
	private List<String> sourceMatchFields = new ArrayList<>();
	private List<String> targetMatchFields = new ArrayList<>();

	public CompareDataModel(CompareDataProfile profile, CompareLayout layout, SoqlQueryState sourceState, SoqlQueryState targetState) {
		this.profile = profile;
		this.layout = layout;
		this.sourceState = sourceState;
		this.targetState = targetState;
		this.objectName = profile.soqlStmtSrc.getSobject();


		// With no source match fields the key is the first field of the source SOQL, e.g. SELECT
		// Id, Name keys on Id.
		if(Dtils.isBlank(profile.matchFields1)) {
			sourceMatchFields = Dtils.listOf(profile.soqlStmtSrc.getFields().get(0).getSoqlResponseName());
		} else {
			sourceMatchFields = Dtils.fromCsv(profile.matchFields1);
		}
		
		// A blank target list uses the source match fields.
		if(Dtils.isBlank(profile.matchFields2)) {
			targetMatchFields = sourceMatchFields;
		} else {
			targetMatchFields = Dtils.fromCsv(profile.matchFields2);
		}
		
		// Runs last because collectKeys needs both match-field lists.
		initialize();
	}
	
	/**
	 * True only when the layout reports top/bottom and both sides use the same SOQL. This one test
	 * decides row and column shape in buildColumns, buildRows and findRecord.
	 */
	public boolean canCompareSideBySide() {
		if(layout.isTopBottom() && hasSameSoql()) {
			return true;
		}
		return false;
	}
	
	public boolean hasSameSoql() {
		// A blank target SOQL means the source SOQL is reused, so it counts as the same.
		if(Dtils.isBlank(profile.soql2)) {
			return true;
		}
		
		if(!profile.soql1.equals(profile.soql2)) {
			return false;
		}
		return true;
	}
	
	private void initialize() {
		Set<String> set = new HashSet<>();
		// Both sides add to one set, so a key found on either side gets a row, while each map
		// keeps its own side's record for that key.
		collectKeys(sourceState, sourceRecords, set, sourceMatchFields);
		collectKeys(targetState, targetRecords, set, targetMatchFields);
		
		this.allRows = rows = buildRows(set);
		this.visibleColumns = columns = buildColumns();
	}

	private List<CompareField> buildColumns() {
		List<CompareField> list = new ArrayList<>();
		
		if(canCompareSideBySide()) {
	        for (SoqlField field : profile.soqlStmtSrc.getFields()) {
				list.add(new CompareField(null, field.getSoqlResponseName(), RecordSide.source));
	        }
	        return list;
		}
		
        // Source and target fields pair by position, so the target SOQL needs at least as many
        // fields. E.g. source Name, Phone and target Name, Fax give the columns Name(source),
        // Name(target), Phone(source), Fax(target).
        for (int i = 0; i < profile.soqlStmtSrc.getFields().size(); i++) {
        	SoqlField field = profile.soqlStmtSrc.getFields().get(i);
        	SoqlField targetField = profile.soqlStmtTar.getFields().get(i);
			list.add(new CompareField(sourceState.getConnection(), field.getSoqlResponseName(), RecordSide.source));
			list.add(new CompareField(targetState.getConnection(), targetField.getSoqlResponseName(), RecordSide.target));
        }
        return list;
	}

	/* builds one row per key, or a source and a target row per key when not comparing side by side
	 */
	private List<CompareRecord> buildRows(Set<String> set) {
		List<String> keys = Dtils.listOf(set);
		// Sorting gives a row order by key text that stays the same across builds.
		Collections.sort(keys);
		
		List<CompareRecord> list = new ArrayList<>();
		for(String key : keys) {
			if(canCompareSideBySide()) {
				list.add(new CompareRecord(sourceState.getConnection(), key, RecordSide.source));
			} else {
				list.add(new CompareRecord(sourceState.getConnection(), key, RecordSide.source));
				list.add(new CompareRecord(targetState.getConnection(), key, RecordSide.target));
			}
		}
		return list;
	}

	private void collectKeys(SoqlQueryState state, Map<String, SfdcRecord> records, Set<String> set, List<String> matchFields) {
		// A later record with the same key replaces the earlier one in the map, so for duplicate
		// keys only the last record is kept.
		for(SfdcRecord record : state.getRecords()) {
			String key = buildKey(record, matchFields);
			if(key != null) {
				String str = TypeUtils.toString(key);
				set.add(str);
				records.put(str, record);
			}
		}
	}

	private String buildKey(SfdcRecord record, List<String> matchFields) {
		// Null values are dropped rather than kept as empty parts. E.g. Name=Acme, City=Paris
		// gives Acme/Paris, while Name=Acme with a null City gives Acme.
		List<String> list = new ArrayList<>();
		for (String fieldName : matchFields) {
			String value = TypeUtils.toString(record.getValue(fieldName));
			if(value != null) {
				list.add(value);
			}
		}
		
		return Dtils.join(list, "/");
	}

	public List<CompareRecord> getRows() {
		return rows;
	}

	public List<CompareField> getColumns() {
		return visibleColumns;
	}
	
	/**
	 * Returns null both when the cell has no record and when the record's value is null.
	 */
	public Object getCellValue(CompareField column, CompareRecord row) {
		SfdcRecord record = findRecord(column, row);
		if(record != null) {
			return record.getValue(column.getFieldName());
		}
		return null;
	}
	
	public String getCellDisplay(CompareField column, CompareRecord row) {
		return TypeUtils.toString(getCellValue(column, row));
	}

	private boolean isSourceRow(CompareRecord row) {
		// Sides are told apart by connection id, so if source and target share one connection
		// everything counts as source.
		return sourceState.getConnection().getId().equals(row.getConnection().getId());
	}

	private boolean isSourceColumn(CompareField column) {
		return sourceState.getConnection().getId().equals(column.getConnection().getId());
	}
	
	public boolean hasRecord(CompareField column, CompareRecord row) {
		if(findRecord(column, row) == null) {
			return false;
		} 
		return true;
	}
	
	public boolean isValueChanged(CompareField column, CompareRecord row) {
		// A missing record on either side is compared as a null value, and both values are
		// compared as strings.
		String sourceValue = TypeUtils.toString(getSourceRecord(row) == null? null : getSourceRecord(row).getValue(column.getFieldName()));
		String target = TypeUtils.toString(getTargetRecord(row) == null? null : getTargetRecord(row).getValue(column.getFieldName()));
		return Dtils.isUpdated(sourceValue, target);
	}

	public boolean isCellUpdated(CompareField column, CompareRecord row) {
		SfdcRecord record = findRecord(column, row);
		if(record == null) {
			return false;
		}
		
		if(record.isUpdated(column.getFieldName())) {
			return true;
		}
			
		return false;
	}
	
	/**
	 * Scans only visibleColumns, and only after the added and deleted tests, which depend on
	 * whether each map holds a record.
	 */
	public boolean isRowChanged(CompareRecord row) {
		if(isRowAdded(row) || isRowDeleted(row) ||
		   visibleColumns.stream().filter(column -> this.isValueChanged(column, row)).findAny().isPresent()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Added means there is no target record under the row's key. The deleted flag set by
	 * deleteFromTarget does not change this.
	 */
	public boolean isRowAdded(CompareRecord row) {
		if(getTargetRecord(row) == null) {
			return true;
		}
		return false;
	}
	
	public boolean isRowDeleted(CompareRecord row) {
		if(getSourceRecord(row) == null) {
			return true;
		}
		return false;
	}
	
	public boolean isCellDeleted(CompareField column, CompareRecord row) {
		SfdcRecord record = findRecord(column, row);
		if(record == null) {
			return false;
		}
		
		if(record.isDeleted()) {
			return true;
		}
			
		return false;
	}
	
	public void setCellValue(CompareField column, CompareRecord row, Object value) {
		SfdcRecord record = findRecord(column, row);

		if(record == null) {
			return;
		}
		
		// New records take values only for createable fields and existing records only for
		// updateable ones, judged by the record's own connection. Other edits are ignored without
		// notice.
		if(record.isNew() && record.getConnection().getObjectDetails(objectName).getField(column.getFieldName()).isCreateable()) {
			record.updateField(column.getFieldName(), value);
		}

		if(!record.isNew() && record.getConnection().getObjectDetails(objectName).getField(column.getFieldName()).isUpdateable()) {
			record.updateField(column.getFieldName(), value);
		}
	}

	public List<SfdcRecord> getChangedSourceRecords() {
		// Includes records created by copyToSource and records flagged deleted, which stay in the
		// map until they are reverted.
		return sourceRecords.values().stream().filter(r -> r.isNew() || r.isUpdated() || r.isDeleted()).collect(Collectors.toList());
	}
	
	public List<SfdcRecord> getChangedTargetRecords() {
		return targetRecords.values().stream().filter(r -> r.isNew() || r.isUpdated() || r.isDeleted()).collect(Collectors.toList());
	}
	
	public boolean isCellErrored(CompareField column, CompareRecord row) {
		SfdcRecord record = findRecord(column, row);
		if(record == null) {
			return false;
		}
		
		if(record.isErrored()) {
			return true;
		}
		return false;
	}

	public String getCellError(CompareField column, CompareRecord row) {
		if(isCellErrored(column, row)) {
			// Several errors are joined with one error per line.
			return Dtils.join(findRecord(column, row).getErrors(), "\n");
		}
		return null;
	}
	
	/**
	 * Does nothing when there is no source record. With no target record it creates a new one
	 * under the row label and fills it from every column, not only fromColumn. With a target
	 * record it copies just fromColumn's value, and only if that field is updateable on the
	 * target.
	 */
	public void copyToTarget(CompareField fromColumn, CompareRecord row) {
		SfdcRecord record = getSourceRecord(row);
		if(record == null) {
			return;
		}
			
		SfdcRecord targetRecord = getTargetRecord(row);
		if(targetRecord == null) {
			targetRecord = new SfdcRecord();
			targetRecord.setNew(true);
			targetRecords.put(row.getLabel(), targetRecord);
			
			copyCreateableValues(record, targetState.getConnection(), targetRecord);
		} else {
			SobjectDetails targetObject = targetState.getConnection().getObjectDetails(objectName);
			// copy only this column's value
			if(isUpdateableField(targetObject, fromColumn.getFieldName())) {
				targetRecord.updateField(fromColumn.getFieldName(), record.getValue(fromColumn.getFieldName()));
			}
		}
	}
	
	public void copyToSource(CompareField fromColumn, CompareRecord row) {
		SfdcRecord record = getTargetRecord(row);
		if(record == null) {
			return;
		}
			
		SfdcRecord sourceRecord = getSourceRecord(row);
		if(sourceRecord == null) {
			sourceRecord = new SfdcRecord();
			sourceRecord.setNew(true);
			sourceRecords.put(row.getLabel(), sourceRecord);
			copyCreateableValues(record, sourceState.getConnection(), sourceRecord);
		} else {
			SobjectDetails sourceObject = sourceState.getConnection().getObjectDetails(objectName);
			if(isUpdateableField(sourceObject, fromColumn.getFieldName())) {
				sourceRecord.updateField(fromColumn.getFieldName(), record.getValue(fromColumn.getFieldName()));
			}
		}
	}

	private void copyCreateableValues(SfdcRecord record, SalesforceConnection targetConnection, SfdcRecord targetRecord) {
		SobjectDetails targetObject = targetConnection.getObjectDetails(objectName);
		// Every column's field name is tried, including target names in paired mode. Null source
		// values, fields not createable on the connection and reference fields are left out.
		for(String fldname : columns.stream().map(CompareField::getFieldName).collect(Collectors.toList())) {
			if(record.getValue(fldname) != null && isCreateableField(targetObject, fldname)) {
				if(!targetObject.getField(fldname).isReference()) {
					targetRecord.setField(fldname, record.getValue(fldname));
				}
			}
		}
	}

	private boolean isCreateableField(SobjectDetails targetObject, String fieldName) {
		if(targetObject.isValidField(fieldName) && targetObject.getField(fieldName).isCreateable()) {
			return true;
		}
		return false;
	}
	
	private boolean isUpdateableField(SobjectDetails targetObject, String fieldName) {
		if(targetObject.isValidField(fieldName) && targetObject.getField(fieldName).isUpdateable()) {
			return true;
		}
		return false;
	}

	/* will find the record for this column/row combination
	 */
	public SfdcRecord findRecord(CompareField column, CompareRecord row) {
		SfdcRecord obj = null;
		// In side-by-side mode the row's connection picks the side, since columns there have no
		// connection; otherwise the column's connection picks it.
		if(canCompareSideBySide()) {
			obj = isSourceRow(row)? getSourceRecord(row) : getTargetRecord(row);
		} else {
			obj = isSourceColumn(column)? getSourceRecord(row) : getTargetRecord(row);
		}
		
		return obj;
	}
	
	private void removeRecord(SfdcRecord record, CompareRecord row) {
		// Compares by identity: when the record is not the source map's entry for this label, the
		// target entry under that label is removed.
		if(record == sourceRecords.get(row.getLabel())) {
			sourceRecords.remove(row.getLabel());
		} else {
			targetRecords.remove(row.getLabel());
		}
	}
	 
	public SfdcRecord getSourceRecord(CompareRecord row) {
		return sourceRecords.get(row.getLabel());
	}
	
	public SfdcRecord getTargetRecord(CompareRecord row) {
		return targetRecords.get(row.getLabel());
	}

	public Object getSourceValue(CompareField column, CompareRecord row) {
		SfdcRecord record = getSourceRecord(row);
		return record == null? null : record.getValue(column.getFieldName());
	}

	public Object getTargetValue(CompareField column, CompareRecord row) {
		SfdcRecord record = getTargetRecord(row);
		return record == null? null : record.getValue(column.getFieldName());
	}

	public void revertCell(CompareField column, CompareRecord row) {
		// Errors are always cleared first. Then a new record is dropped entirely, a deleted one is
		// restored, and otherwise only this column's change is cleared.
		SfdcRecord record = findRecord(column, row);
		if(record != null) {
			record.clearErrors();
			if(record.isNew()) {
				removeRecord(record, row);
			} else if(record.isDeleted()) {
				record.setDeleted(false);
			} else {
				record.clearChanges(column.getFieldName());
			}
		}
	}
	
	public List<String> getWarnings() {
		// Always returns an empty list.
		return Dtils.listOf(new String[0]);
	}

	public boolean isCellNew(CompareField column, CompareRecord row) {
		SfdcRecord record = findRecord(column, row);
		return record == null? false : record.isNew();
	}

	public void deleteFromSource(CompareField column, CompareRecord row) {
		SfdcRecord record = getSourceRecord(row);
		if(record != null) {
			// A new record was never saved, so it is removed from the map. An existing record is
			// only flagged, which leaves the row's Added or Deleted status unchanged.
			if(record.isNew()) {
				removeRecord(record, row);
			} else {
				record.setDeleted(true);
			}
		}
	}
	
	public void deleteFromTarget(CompareField column, CompareRecord row) {
		SfdcRecord record = getTargetRecord(row);
		if(record != null) {
			if(record.isNew()) {
				removeRecord(record, row);
			} else {
				record.setDeleted(true);
			}
		}
	}

	public String getRowStatus(CompareRecord row) {
		// Deleted is tested first, so a key missing only from the source reads Deleted and a key
		// missing only from the target reads Added.
		if(isRowDeleted(row)) {
			return "Deleted";
		} else if(isRowAdded(row)) {
			return "Added";
		} else if(isRowChanged(row)) {
			return "Modified";
		} else {
			return "Same";
		}
	}
}
