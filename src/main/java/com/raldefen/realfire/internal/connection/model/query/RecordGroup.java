/*
 * Holds one query result as the parser builds it: records in arrival order, the paging state
 * (done, queryLocator, size) and the child relationship columns. Setters return this for chaining,
 * and the getters hand out the live lists.
 */
package com.raldefen.realfire.internal.connection.model.query;

import java.util.ArrayList;
import java.util.List;

/**
 * The records of one SOAP query result with its paging data (done, queryLocator, size) and the
 * names of the child relationship columns met.
 */
public class RecordGroup {

	private String object;
	private boolean done;
	private String queryLocator;
	private int size;
	private List<Record> records = new ArrayList<>();
	private List<String> childColumns = new ArrayList<>();

	public String getObject() {
		return object;
	}

	public RecordGroup setObject(String object) {
		this.object = object;
		return this;
	}

	public boolean isDone() {
		return done;
	}

	public RecordGroup setDone(boolean done) {
		this.done = done;
		return this;
	}

	public String getQueryLocator() {
		return queryLocator;
	}

	public RecordGroup setQueryLocator(String queryLocator) {
		this.queryLocator = queryLocator;
		return this;
	}

	public int getSize() {
		return size;
	}

	public RecordGroup setSize(int size) {
		this.size = size;
		return this;
	}

	public List<Record> getRecords() {
		return records;
	}

	public RecordGroup addRecord(Record record) {
		records.add(record);
		return this;
	}

	public List<String> getChildColumns() {
		return childColumns;
	}

	/**
	 * Keeps first-seen order and skips duplicates with a linear, case-sensitive contains, so
	 * adding Contacts twice leaves one entry.
	 */
	public RecordGroup addChildColumn(String column) {
		if (!childColumns.contains(column)) {
			childColumns.add(column);
		}
		return this;
	}
}
