// Stand-in for the maker's shared library (com.raldefen.common), written from its callers in this project.
package com.raldefen.common.core.exception;

/** Thrown when the user cancels an operation; handlers drop it silently. */
public class UserCanceledException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UserCanceledException() {
		super("Canceled by user");
	}

	public UserCanceledException(String message) {
		super(message);
	}
}
