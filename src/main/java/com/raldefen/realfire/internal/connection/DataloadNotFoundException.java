/*
 * A BusinessException that carries only the message given by its caller, with serialVersionUID
 * fixed at 1.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.exception.BusinessException;

public class DataloadNotFoundException extends BusinessException {
	private static final long serialVersionUID = 1L;

	public DataloadNotFoundException(String message) {
		super(message);
	}
}
