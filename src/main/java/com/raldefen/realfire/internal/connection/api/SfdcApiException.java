package com.raldefen.realfire.internal.connection.api;

import com.raldefen.common.core.exception.BusinessException;

/**
 * An error reply of a Salesforce API, with its error code (e.g. MALFORMED_QUERY).
 */
public class SfdcApiException extends BusinessException {
	private static final long serialVersionUID = 1L;
	private final String errorCode;

	public SfdcApiException(String errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
