/*
 * A BusinessException with no constructor arguments, whose message is always the same prompt to
 * connect and try again.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.exception.BusinessException;

public class NotConnectedException extends BusinessException {
	private static final long serialVersionUID = 1L;

	public NotConnectedException() {
		super("Not connected. Please connect and try again.");
	}
}
