package com.raldefen.realfire.internal.editor.csv;

import java.util.ArrayList;
import java.util.List;

/**
 * A whole CSV file in memory: the header names and the rows.
 */
public class CsvData {

	private final List<String> fieldNames;
	private final List<CsvRow> rows = new ArrayList<>();

	public CsvData(List<String> fieldNames) {
		this.fieldNames = fieldNames;
	}

	public void addRow(CsvRow row) {
		rows.add(row);
	}

	public List<CsvRow> getRows() {
		return rows;
	}

	/**
	 * The value of the column whose header matches the name ignoring case; null without such a
	 * column.
	 */
	public String getValue(CsvRow row, String fieldName) {
		for (int i = 0; i < fieldNames.size(); i++) {
			if (fieldNames.get(i).equalsIgnoreCase(fieldName))
				return row.getValue(i);
		}
		return null;
	}
}
