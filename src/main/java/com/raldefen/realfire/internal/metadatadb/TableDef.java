/*
 * A table name with its columns in order, plus the CREATE TABLE statement built from them.
 */
package com.raldefen.realfire.internal.metadatadb;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Table of the metadata db with its columns.
 */
public class TableDef {

	private final String name;
	private final List<ColumnDef> columns;

	public TableDef(String name, ColumnDef... columns) {
		this.name = name;
		// A fixed-size list backed by the varargs array.
		this.columns = Arrays.asList(columns);
	}

	public String getName() {
		return name;
	}

	public List<ColumnDef> getColumns() {
		return columns;
	}

	String createSql() {
		// Gives, for example, "CREATE TABLE CONN (id VARCHAR, readonly BOOLEAN)".
		return "CREATE TABLE " + name + " ("
				+ columns.stream().map(c -> c.getName() + " " + c.sqlType()).collect(Collectors.joining(", ")) + ")";
	}
}
