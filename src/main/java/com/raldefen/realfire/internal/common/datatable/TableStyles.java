package com.raldefen.realfire.internal.common.datatable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Background colours of a table's cells by cell label, as "#rrggbb". A row gets a label from the
 * table's renderer.
 */
public class TableStyles {
	private final Map<String, String> colors = new LinkedHashMap<>();

	public TableStyles addStyle(String label, String color) {
		colors.put(label, color);
		return this;
	}

	public Map<String, String> getColors() {
		return colors;
	}
}
