// Stand-in for the maker's shared library (com.raldefen.common), written from its callers in this project.
package com.raldefen.common.csv;

import java.util.ArrayList;
import java.util.List;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;

/** The header fields and the rows of a CSV file. */
public class CsvContent {

	private final List<Field> fields = new ArrayList<>();
	private final List<Record> records = new ArrayList<>();

	public List<Field> getFields() {
		return fields;
	}

	public List<Record> getRecords() {
		return records;
	}
}
