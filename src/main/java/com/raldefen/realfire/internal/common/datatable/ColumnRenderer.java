/*
 * Resolves a cell color by trying up to three color functions on the record, in a fixed order,
 * then falling back to a fixed color. As a plain Function, it can serve for foreground or
 * background alike.
 */
package com.raldefen.realfire.internal.common.datatable;

import java.util.function.Function;

import org.eclipse.swt.graphics.Color;

/**
 * A cell color: the record's own color first, then the column's, then the table's, then the
 * default.
 */
class ColumnRenderer<T> implements Function<T, Color> {
	private final Function<T, Color> columnColor;
	private final Function<T, Color> tableColor;
	private final Color defaultColor;
	private final Function<T, Color> recordColor;

	ColumnRenderer(Function<T, Color> columnColor, Function<T, Color> tableColor, Color defaultColor, Function<T, Color> recordColor) {
		this.columnColor = columnColor;
		this.tableColor = tableColor;
		this.defaultColor = defaultColor;
		this.recordColor = recordColor;
	}

	@Override
	public Color apply(T record) {
		// The order is record, then column, then table. A null function is skipped and a null
		// result passes on to the next one. If the record gives null, the column gives red and the
		// table gives blue, the result is red.
		for(Function<T, Color> f : java.util.Arrays.asList(recordColor, columnColor, tableColor)) {
			Color c = f == null ? null : f.apply(record);
			if(c != null)
				return c;
		}
		// Reached only when every function is null or answers null; the result is null if the
		// renderer was built with a null default.
		return defaultColor;
	}
}
