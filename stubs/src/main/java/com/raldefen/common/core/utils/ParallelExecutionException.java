// Stand-in for the maker's shared library (com.raldefen.common), written from its callers in this project.
package com.raldefen.common.core.utils;

import java.util.List;

/** The failures of the tasks of a ParallelExecutor, in the order the tasks were submitted. */
public class ParallelExecutionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final List<Throwable> exceptions;

	public ParallelExecutionException(String message, List<Throwable> exceptions) {
		super(message + ": " + exceptions.get(0).getMessage(), exceptions.get(0));
		this.exceptions = exceptions;
	}

	public List<Throwable> getExceptions() {
		return exceptions;
	}
}
