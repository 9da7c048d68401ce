package com.raldefen.realfire.internal.common;

import com.raldefen.realfire.internal.ui.Utils;

/**
 * Facts about the application's bundle.
 */
public final class PluginInfo {

	/**
	 * major.minor.micro of the bundle, "0.0.0" when it is not loaded.
	 */
	public static final String versionLabel = Utils.getPluginVersion();

	private PluginInfo() {
	}
}
