// Stand-in for the maker's SOQL parser library (com.raldefen.sfsql), written from its callers.
package com.raldefen.sfsql.sfsql;

public class SfsqlFactory {
	public static final SfsqlFactory eINSTANCE = new SfsqlFactory();

	public SoqlWhereClause createSoqlWhereClause() {
		return new SoqlWhereClause();
	}

	public SoqlSobjectField createSoqlSobjectField() {
		return new SoqlSobjectField();
	}

	public DatetimeValue createDatetimeValue() {
		return new DatetimeValue();
	}

	public SoqlPredicateEntry createSoqlPredicateEntry() {
		return new SoqlPredicateEntry();
	}

	public And createAnd() {
		return new And();
	}
}
