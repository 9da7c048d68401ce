// Stand-in for the maker's SOQL parser library (com.raldefen.sfsql), written from its callers.
package com.raldefen.sfsql.sfsql;

/**
 * A plain field of a select list, with its alias if it has one. A name holding '*' is a field
 * pattern that SfSqlUtils.expandSoql replaces by the matching fields.
 */
public class SoqlSobjectAliasableField extends SoqlSobjectField {
	String alias;

	public String getAlias() {
		return alias;
	}

	@Override
	void print(StringBuilder sb) {
		super.print(sb);
		if (alias != null)
			sb.append(' ').append(alias);
	}
}
