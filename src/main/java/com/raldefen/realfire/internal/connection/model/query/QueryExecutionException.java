/*
 * Unchecked error that QueryExecutor throws when the HTTP reply has no body stream.
 */
package com.raldefen.realfire.internal.connection.model.query;

public class QueryExecutionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public QueryExecutionException(String message) {
		super(message);
	}
}
