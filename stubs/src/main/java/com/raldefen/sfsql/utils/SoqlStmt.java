// Stand-in for the maker's SOQL parser library (com.raldefen.sfsql), written from its callers.
package com.raldefen.sfsql.utils;

import com.raldefen.sfsql.sfsql.SoqlStatement;

import java.util.List;

/**
 * What callers read from a parsed query: its object, its columns and whether it ends in ALL ROWS.
 */
public class SoqlStmt {
	private final String sobject;
	private final List<SoqlField> fields;
	private final boolean allRows;

	SoqlStmt(SoqlStatement statement) {
		this.sobject = statement.getFromClause().getObject();
		this.fields = SoqlField.listOf(statement);
		this.allRows = statement.isAllRows();
	}

	public String getSobject() {
		return sobject;
	}

	public List<SoqlField> getFields() {
		return fields;
	}

	public boolean isAllRows() {
		return allRows;
	}
}
