package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.exception.BusinessException;

/**
 * A query failed; keeps the query text that was sent.
 */
public class SoqlException extends BusinessException {
	private static final long serialVersionUID = 1L;
	private final String queryText;

	public SoqlException(String queryText, String message, Throwable cause) {
		super(message, cause);
		this.queryText = queryText;
	}

	public String getQueryText() {
		return queryText;
	}
}
