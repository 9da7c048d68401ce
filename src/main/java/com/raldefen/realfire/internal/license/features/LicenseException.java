package com.raldefen.realfire.internal.license.features;

import com.raldefen.common.core.exception.BusinessException;

/**
 * A feature was used that the current licence or edition does not allow.
 */
public class LicenseException extends BusinessException {

	public LicenseException(String message) {
		super(message);
	}
}
