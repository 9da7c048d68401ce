/*
 * Plugin activator that keeps the running instance in a static field for getDefault.
 */
package com.raldefen.realfire.ui;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The bundle's activator: gives the bundle and its preference store.
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.raldefen.realfire.core";

	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set after super.start and cleared before super.stop, so getDefault returns null outside
		// the bundle's active period.
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}
}
