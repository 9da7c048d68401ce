/*
 * Describes one result column: the key used to read a row value, its display label, and its column
 * type.
 */
package com.raldefen.realfire.internal.schemadescribe.model;

import com.raldefen.realfire.internal.common.datatable.ColumnType;

public class DescribeField {
	public String name;
	public String label;
	public ColumnType type;

	public DescribeField(String name, String label, ColumnType type) {
		this.name = name;
		this.label = label;
		this.type = type;
	}
}
