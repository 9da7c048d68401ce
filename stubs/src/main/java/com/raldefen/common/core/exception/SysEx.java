// Stand-in for the maker's shared library (com.raldefen.common), written from its callers in this project.
package com.raldefen.common.core.exception;

public final class SysEx {

	private SysEx() {
	}

	/**
	 * Returns an unchecked exception for the caller to throw: a RuntimeException as it is, any
	 * other Throwable wrapped in a SystemException.
	 */
	public static RuntimeException handle(Throwable t) {
		if (t instanceof RuntimeException) {
			return (RuntimeException) t;
		}
		if (t instanceof Error) {
			throw (Error) t;
		}
		return new SystemException(t.getMessage(), t);
	}
}
