// Stand-in for the maker's shared library (com.raldefen.common), written from its callers in this project.
package com.raldefen.common.core.network;

import java.util.Locale;

/** Facts about the running Java and operating system, from the system properties. */
public class RuntimeInfo {

	public enum OsType {
		windows, mac, linux, other
	}

	public static final RuntimeInfo INSTANCE = new RuntimeInfo();

	private RuntimeInfo() {
	}

	public OsType getOsType() {
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		if (os.startsWith("windows")) {
			return OsType.windows;
		}
		if (os.startsWith("mac") || os.startsWith("darwin")) {
			return OsType.mac;
		}
		return os.contains("linux") ? OsType.linux : OsType.other;
	}

	public boolean isWindows() {
		return getOsType() == OsType.windows;
	}

	public boolean isMac() {
		return getOsType() == OsType.mac;
	}

	public String getOsArch() {
		return System.getProperty("os.arch");
	}

	public String getOsVersion() {
		return System.getProperty("os.version");
	}

	public String getOsString() {
		return System.getProperty("os.name") + " " + getOsVersion() + " (" + getOsArch() + ")";
	}

	public String getJavaVersion() {
		return System.getProperty("java.version");
	}

	public String getJavaVendor() {
		return System.getProperty("java.vendor");
	}

	public String getJavaHome() {
		return System.getProperty("java.home");
	}

	@Override
	public String toString() {
		return "OS: " + getOsString() + ", Java: " + getJavaVersion() + " (" + getJavaVendor() + ") at " + getJavaHome();
	}
}
