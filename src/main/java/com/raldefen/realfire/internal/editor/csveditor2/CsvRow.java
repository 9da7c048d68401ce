package com.raldefen.realfire.internal.editor.csveditor2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One record of a CsvDocument, its values keyed by column name.
 */
public class CsvRow {

	private final Map<String, String> values = new LinkedHashMap<>();

	public String getValue(String column) {
		return values.get(column);
	}

	/**
	 * Null stays null; other values are kept as their text.
	 */
	public CsvRow setValue(String column, Object value) {
		values.put(column, value == null ? null : value.toString());
		return this;
	}
}
