// Stand-in for the maker's shared library (com.raldefen.common), written from its callers in this project.
package com.raldefen.common.core.exception;

/** An unexpected technical failure, usually wrapping a checked exception. */
public class SystemException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SystemException(String message) {
		super(message);
	}

	public SystemException(String message, Throwable cause) {
		super(message, cause);
	}

	public SystemException(Throwable cause) {
		super(cause);
	}
}
