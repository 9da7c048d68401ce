// Stand-in for the maker's SOQL parser library (com.raldefen.sfsql), written from its callers.
package com.raldefen.sfsql.sfsql;

/**
 * A subquery in a select list, selecting from a child relationship.
 */
public class SoqlAliasedStatement extends SoqlSelectField {
	SoqlStatement statement;

	public SoqlStatement getStatement() {
		return statement;
	}

	@Override
	void print(StringBuilder sb) {
		sb.append('(');
		statement.print(sb);
		sb.append(')');
	}
}
