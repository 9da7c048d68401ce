// Stand-in for the maker's SOQL parser library (com.raldefen.sfsql), written from its callers.
package com.raldefen.sfsql.sfsql;

public class UndeleteStatement extends Statement.Dml {

	public UndeleteStatement() {
		super("UNDELETE", true);
	}
}
