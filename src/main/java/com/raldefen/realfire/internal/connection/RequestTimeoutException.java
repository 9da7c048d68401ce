/*
 * A BusinessException, and so unchecked, that carries a message together with the exception that
 * caused it.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.exception.BusinessException;

public class RequestTimeoutException extends BusinessException {
	private static final long serialVersionUID = 1L;

	public RequestTimeoutException(String message, Throwable cause) {
		super(message, cause);
	}
}
