package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.exception.BusinessException;

/**
 * The login succeeded but the user's password has expired and must be changed in the org first.
 */
public class PasswordExpiredException extends BusinessException {
	private static final long serialVersionUID = 1L;
	private final String changePasswordUrl;

	public PasswordExpiredException(String message, String changePasswordUrl) {
		super(message);
		this.changePasswordUrl = changePasswordUrl;
	}

	public String getChangePasswordUrl() {
		return changePasswordUrl;
	}
}
