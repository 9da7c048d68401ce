// Stand-in for the maker's shared library (com.raldefen.common), written from its callers in this project.
package com.raldefen.common.core.exception;

/** A failed validation of user input. */
public class ValEx extends BusinessException {

	private static final long serialVersionUID = 1L;

	public ValEx(String message) {
		super(message);
	}
}
