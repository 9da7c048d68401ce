// Stand-in for the maker's SOQL parser library (com.raldefen.sfsql), written from its callers.
package com.raldefen.sfsql.sfsql;

public class DeleteStatement extends Statement.Dml {

	public DeleteStatement() {
		super("DELETE", false);
	}
}
