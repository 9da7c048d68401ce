/*
 * Unchecked error for input that cannot be parsed, carrying only a message.
 */
package com.raldefen.realfire.internal.connection.model.query;

public class ParserException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ParserException(String message) {
		super(message);
	}
}
