package com.raldefen.realfire.internal.editor.csv;

import java.util.List;

/**
 * The values of one CSV record, in column order.
 */
public class CsvRow {

	private final List<String> values;

	public CsvRow(List<String> values) {
		this.values = values;
	}

	/**
	 * Null for a column past the end of the record.
	 */
	public String getValue(int index) {
		return index >= 0 && index < values.size() ? values.get(index) : null;
	}
}
