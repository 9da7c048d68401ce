// Stand-in for the maker's shared library (com.raldefen.common), written from its callers in this project.
package com.raldefen.common.core.model;

import java.util.LinkedHashMap;
import java.util.Map;

/** A row of named values, kept in the order they were set. */
public class Record {

	private final Map<String, Object> values = new LinkedHashMap<>();

	public Record set(String name, Object value) {
		values.put(name, value);
		return this;
	}

	/** The value of the name, matched exactly or else ignoring case. */
	public Object get(String name) {
		if (values.containsKey(name)) {
			return values.get(name);
		}
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) {
				return e.getValue();
			}
		}
		return null;
	}

	public String getString(String name) {
		Object v = get(name);
		return v == null ? null : v.toString();
	}

	/** 0 when the value is missing or blank. */
	public int getInt(String name) {
		Object v = get(name);
		if (v instanceof Number) {
			return ((Number) v).intValue();
		}
		String s = v == null ? "" : v.toString().trim();
		return s.isEmpty() ? 0 : (int) Double.parseDouble(s);
	}

	public boolean getBoolean(String name) {
		Object v = get(name);
		return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString().trim());
	}

	public String getId() {
		return getString("Id");
	}

	public Record setName(String name) {
		return set("Name", name);
	}

	/** Replaces all values with those of the map. */
	public Record setValues(Map<String, Object> newValues) {
		values.clear();
		values.putAll(newValues);
		return this;
	}

	public Map<String, Object> getValuesMap() {
		return values;
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
