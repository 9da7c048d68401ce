package com.raldefen.realfire.internal.connection.model.query;

import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;

import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;

/**
 * Records of one sobject with the selected fields and the paging state of the query that loaded
 * them. A total size of -1 means not known. Setters return this for chaining.
 */
public class SfdcRecordSet {

	protected SobjectDetails sobject;
	protected List<SoqlField> fields = new ArrayList<>();
	private List<SfdcRecord> records = new ArrayList<>();
	protected int totalSize = -1;
	protected boolean done;
	protected String nextPageUrl;
	private SfdcRecord parent;
	private int executionTime;
	private boolean hasChildRecords;
	private boolean rawOutput;

	public SfdcRecordSet() {
	}

	public SfdcRecordSet(SobjectDetails sobject, List<SfdcRecord> records) {
		this.sobject = sobject;
		this.records = records;
	}

	public SobjectDetails getSobject() {
		return sobject;
	}

	public SfdcRecordSet setSobject(SobjectDetails sobject) {
		this.sobject = sobject;
		return this;
	}

	public boolean isCustomObject() {
		return sobject != null && sobject.isCustom();
	}

	public List<SoqlField> getFields() {
		return fields;
	}

	public SfdcRecordSet setFields(List<SoqlField> fields) {
		this.fields = fields;
		return this;
	}

	/**
	 * Adds the field unless one of that name (ignoring case) is there already.
	 */
	public SfdcRecordSet addField(String name) {
		if (fields.stream().noneMatch(f -> f.getName().equalsIgnoreCase(name))) {
			fields.add(new SoqlField(name));
		}
		return this;
	}

	public List<String> getFieldSoqlResponseNames() {
		return fields.stream().map(SoqlField::getSoqlResponseName).collect(Collectors.toList());
	}

	public void sortFields() {
		fields.sort(Comparator.comparing(SoqlField::getName, String.CASE_INSENSITIVE_ORDER));
	}

	/**
	 * Describe of the field at the index, or null when it is out of range or not a field of the
	 * sobject.
	 */
	public SobjectField getSobjectField(int index) {
		if (sobject == null || index < 0 || index >= fields.size()) {
			return null;
		}
		return sobject.getField(fields.get(index).getSoqlGridColumnName());
	}

	public List<SfdcRecord> getRecords() {
		return records;
	}

	public SfdcRecordSet setRecords(List<SfdcRecord> records) {
		this.records = records;
		return this;
	}

	public SfdcRecord getRecord(int index) {
		return index >= 0 && index < records.size() ? records.get(index) : null;
	}

	public SfdcRecordSet addRecord(SfdcRecord record) {
		records.add(record);
		return this;
	}

	/**
	 * Inserts the record at the index; past the end it is appended.
	 */
	public SfdcRecordSet addRecord(int index, SfdcRecord record) {
		records.add(Math.max(0, Math.min(index, records.size())), record);
		return this;
	}

	/**
	 * Places a new copy of the record at the index right after it.
	 */
	public SfdcRecord duplicateRow(int index) {
		SfdcRecord copy = records.get(index).copy().setNew(true);
		records.add(index + 1, copy);
		return copy;
	}

	public Object getValue(int row, String field) {
		SfdcRecord r = getRecord(row);
		return r == null ? null : getValue(r, field);
	}

	public Object getValue(SfdcRecord record, String field) {
		return record.getValue(field);
	}

	public int getFetchedSize() {
		return records.size();
	}

	public boolean isEmpty() {
		return records.isEmpty();
	}

	public void clear() {
		records = new ArrayList<>();
	}

	public void deletesSaved() {
		records.removeIf(SfdcRecord::isDeleted);
	}

	public void insertsSaved() {
		records.stream().filter(r -> r.isNew() && !r.isErrored()).forEach(SfdcRecord::saved);
	}

	public void updatesSaved() {
		records.stream().filter(r -> r.isUpdated() && !r.isErrored()).forEach(SfdcRecord::saved);
	}

	/**
	 * Compares two records by the field's value: numbers, dates and booleans by value, anything
	 * else as text ignoring case. Empty values come first in ascending order.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public int sortRecords(SfdcRecord r1, SfdcRecord r2, SobjectField field, SortDirectionEnum direction) {
		if (direction == SortDirectionEnum.NONE) {
			return 0;
		}
		Object v1 = r1.getValue(field.getName());
		Object v2 = r2.getValue(field.getName());
		int result;
		if (v1 == null || v2 == null) {
			result = v1 == v2 ? 0 : (v1 == null ? -1 : 1);
		} else if (v1 instanceof Number && v2 instanceof Number) {
			result = Double.compare(((Number) v1).doubleValue(), ((Number) v2).doubleValue());
		} else if ((v1 instanceof Temporal || v1 instanceof Boolean) && v1.getClass() == v2.getClass()) {
			result = ((Comparable) v1).compareTo(v2);
		} else {
			result = String.valueOf(v1).compareToIgnoreCase(String.valueOf(v2));
		}
		return direction == SortDirectionEnum.DESC ? -result : result;
	}

	public int getTotalSize() {
		return totalSize;
	}

	public SfdcRecordSet setTotalSize(int totalSize) {
		this.totalSize = totalSize;
		return this;
	}

	public boolean isDone() {
		return done;
	}

	public SfdcRecordSet setDone(boolean done) {
		this.done = done;
		return this;
	}

	public String getNextPageUrl() {
		return nextPageUrl;
	}

	public SfdcRecordSet setNextPageUrl(String nextPageUrl) {
		this.nextPageUrl = nextPageUrl;
		return this;
	}

	public SfdcRecord getParent() {
		return parent;
	}

	public SfdcRecordSet setParent(SfdcRecord parent) {
		this.parent = parent;
		return this;
	}

	public int getExecutionTime() {
		return executionTime;
	}

	public SfdcRecordSet setExecutionTime(int executionTime) {
		this.executionTime = executionTime;
		return this;
	}

	public boolean isHasChildRecords() {
		return hasChildRecords;
	}

	public SfdcRecordSet setHasChildRecords(boolean hasChildRecords) {
		this.hasChildRecords = hasChildRecords;
		return this;
	}

	public boolean isRawOutput() {
		return rawOutput;
	}

	public SfdcRecordSet setRawOutput(boolean rawOutput) {
		this.rawOutput = rawOutput;
		return this;
	}
}
