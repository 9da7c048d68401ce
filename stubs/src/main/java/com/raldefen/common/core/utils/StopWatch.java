// Stand-in for the maker's shared library (com.raldefen.common), written from its callers in this project.
package com.raldefen.common.core.utils;

/** Measures the time since it was created or last reset. */
public class StopWatch {

	private long start = System.currentTimeMillis();

	public void reset() {
		start = System.currentTimeMillis();
	}

	/** Elapsed milliseconds. */
	public long getTime() {
		return System.currentTimeMillis() - start;
	}

	@Override
	public String toString() {
		long ms = getTime();
		return ms < 1000 ? ms + " ms" : String.format("%.2f s", ms / 1000.0);
	}
}
