// Stand-in for the maker's SOQL parser library (com.raldefen.sfsql), written from its callers.
package com.raldefen.sfsql.utils;

/**
 * A statement that does not parse, or that is not of the kind asked for.
 */
public class DslException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DslException(String message) {
		super(message);
	}
}
