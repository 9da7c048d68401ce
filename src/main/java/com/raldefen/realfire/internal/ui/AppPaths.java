package com.raldefen.realfire.internal.ui;

import java.io.File;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;

/**
 * Where the application is installed.
 */
public class AppPaths {
	public static final AppPaths INSTANCE = new AppPaths();

	private AppPaths() {
	}

	/**
	 * The install folder, or null when the platform does not know it.
	 */
	public String getInstallPath() {
		Location location = Platform.getInstallLocation();
		if (location == null || location.getURL() == null) {
			return null;
		}
		return new File(location.getURL().getFile()).getAbsolutePath();
	}
}
