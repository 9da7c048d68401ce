package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.exception.BusinessException;

/**
 * The org refused the session id; callers reconnect once and retry.
 */
public class SessionExpiredException extends BusinessException {
	private static final long serialVersionUID = 1L;

	public SessionExpiredException() {
		super("Session expired or invalid");
	}

	public SessionExpiredException(String message) {
		super(message);
	}
}
