package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.exception.BusinessException;

/**
 * A login or connection to an org failed, e.g. a wrong username or password.
 */
public class ConnectionException extends BusinessException {
	private static final long serialVersionUID = 1L;

	public ConnectionException(String message) {
		super(message);
	}

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
