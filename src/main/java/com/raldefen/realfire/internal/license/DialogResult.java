package com.raldefen.realfire.internal.license;

/**
 * How a licence or start-up dialog ended: carry on, restart the application, or exit it.
 */
public enum DialogResult {
	ok, restart, exit
}
