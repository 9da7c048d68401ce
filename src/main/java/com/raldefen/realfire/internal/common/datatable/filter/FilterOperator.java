package com.raldefen.realfire.internal.common.datatable.filter;

import com.raldefen.common.core.utils.Dtils;

/**
 * How a filter item compares a column's value with its own value.
 */
public enum FilterOperator {
	equals;

	/**
	 * Text comparison ignoring case; a blank value equals a blank one.
	 */
	public boolean matches(String actual, String expected) {
		switch(this) {
			case equals:
			default:
				return Dtils.emptyIfNull(actual).equalsIgnoreCase(Dtils.emptyIfNull(expected));
		}
	}
}
