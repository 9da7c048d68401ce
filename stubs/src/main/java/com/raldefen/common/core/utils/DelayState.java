// Stand-in for the maker's shared library (com.raldefen.common), written from its callers in this project.
package com.raldefen.common.core.utils;

/** The delay last worked out from a DelaySettings, carried into the next one. */
public class DelayState {

	private long delay;

	public long getDelay() {
		return delay;
	}

	public DelayState setDelay(long delay) {
		this.delay = delay;
		return this;
	}
}
