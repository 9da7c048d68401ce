// Stand-in for the maker's SOQL parser library (com.raldefen.sfsql), written from its callers.
package com.raldefen.sfsql.sfsql;

/**
 * A date or datetime: 2024-01-31, 2024-01-31T10:00:00Z, TODAY, LAST_N_DAYS:7.
 */
public class DatetimeValue extends SoqlPredicateEntry.Literal {

	public DatetimeValue() {
		super(null);
	}

	DatetimeValue(String value) {
		super(value);
	}
}
