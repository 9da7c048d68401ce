// Stand-in for the maker's SOQL parser library (com.raldefen.sfsql), written from its callers.
package com.raldefen.sfsql.sfsql;

public enum Operator {
	EQUALS("="), NOT_EQUALS("!="), LESS_THAN("<"), LESS_THAN_EQUALS_TO("<="), GREATER_THAN(">"),
	GREATER_THAN_EQUALS_TO(">="), LIKE("LIKE"), IN("IN"), NOT_IN("NOT IN"), INCLUDES("INCLUDES"),
	EXCLUDES("EXCLUDES");

	final String text;

	Operator(String text) {
		this.text = text;
	}

	/** IN, NOT IN, INCLUDES and EXCLUDES take a parenthesized list, a subquery or a bind variable. */
	boolean takesList() {
		return this == IN || this == NOT_IN || this == INCLUDES || this == EXCLUDES;
	}
}
