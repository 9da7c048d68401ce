package com.raldefen.realfire.ui.preferences;

import com.raldefen.common.core.network.NetworkConfig;
import com.raldefen.common.core.utils.Dtils;

/**
 * The proxy to use, read once from the network preferences: the manual settings, or with
 * auto-detection the JVM's https/http proxy properties. reinit reads them again.
 */
public class ProxyProvider {

	public static ProxyProvider INSTANCE = new ProxyProvider();

	private final NetworkConfig proxyInfo;

	private ProxyProvider() {
		if (Preferences.isProxyAutoDetect()) {
			String host = Dtils.firstNotBlank(System.getProperty("https.proxyHost"), System.getProperty("http.proxyHost"));
			String port = Dtils.firstNotBlank(System.getProperty("https.proxyPort"), System.getProperty("http.proxyPort"));
			proxyInfo = create(host, port, System.getProperty("http.proxyUser"), System.getProperty("http.proxyPassword"));
		} else {
			proxyInfo = create(Preferences.getProxyHost(), Preferences.getProxyPort(), Preferences.getProxyUsername(),
					Preferences.getProxyPassword());
		}
	}

	private static NetworkConfig create(String host, String port, String username, String password) {
		if (Dtils.isBlank(host)) {
			return null;
		}
		return new NetworkConfig().setProxyHost(host.trim())
				.setProxyPort(Dtils.parseInt(Dtils.firstNotBlank(port, "80").trim(), 80))
				.setProxyUsername(username)
				.setProxyPassword(password)
				.setIgnoreCertErrors(Preferences.isIgnoreCertErrors());
	}

	/**
	 * Null when no proxy is set.
	 */
	public NetworkConfig getProxyInfo() {
		return proxyInfo;
	}

	public static void reinit() {
		INSTANCE = new ProxyProvider();
	}
}
