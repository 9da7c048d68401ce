package com.raldefen.realfire.internal.connection;

/**
 * The org refused the session id; callers reconnect once and retry.
 */
public class SessionExpiredException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SessionExpiredException() {
		super("Session expired or invalid");
	}

	public SessionExpiredException(String message) {
		super(message);
	}
}
