package com.raldefen.realfire.internal.common;

/**
 * Keys of the application's own settings.
 */
public final class CommonKeys {

	public static final String WELCOME_SHOWN = "welcome_shown";

	private CommonKeys() {
	}
}
