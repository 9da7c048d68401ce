// Stand-in for the maker's SOQL parser library (com.raldefen.sfsql), written from its callers.
package com.raldefen.sfsql.sfsql;

public class PurgeStatement extends Statement.Dml {

	public PurgeStatement() {
		super("PURGE", true);
	}
}
