package com.raldefen.realfire.internal.metadatadb;

import com.raldefen.common.core.model.FieldType;

/**
 * Column of a metadata db table, filled from the bean property of the same or another name; a
 * column without a property is filled by the loader from the owning connection, object or field.
 */
public class ColumnDef {

	private final String name;
	private final String property;
	private final FieldType type;

	public ColumnDef(String name, String property, FieldType type) {
		this.name = name;
		this.property = property;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getProperty() {
		return property;
	}

	public FieldType getType() {
		return type;
	}

	String sqlType() {
		switch (type) {
		case boolean_:
			return "BOOLEAN";
		case int_:
			return "INTEGER";
		case datetime:
			return "TIMESTAMP";
		default:
			return "VARCHAR";
		}
	}
}
