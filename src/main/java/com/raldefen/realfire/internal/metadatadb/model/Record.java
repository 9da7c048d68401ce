package com.raldefen.realfire.internal.metadatadb.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row to insert into a metadata db table: column names to values, in the order set.
 */
public class Record {

	private final Map<String, Object> values = new LinkedHashMap<>();

	public Record set(String column, Object value) {
		values.put(column, value);
		return this;
	}

	public Map<String, Object> getValues() {
		return values;
	}
}
