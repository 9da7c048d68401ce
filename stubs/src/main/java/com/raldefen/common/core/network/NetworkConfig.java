// Stand-in for the maker's shared library (com.raldefen.common), written from its callers in this project.
package com.raldefen.common.core.network;

/** Proxy and certificate settings passed to HTTP clients and to the helper programs. */
public class NetworkConfig {

	private String proxyHost;
	private int proxyPort;
	private String proxyUsername;
	private String proxyPassword;
	private boolean ignoreCertErrors;

	public String getProxyHost() {
		return proxyHost;
	}

	public NetworkConfig setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
		return this;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public NetworkConfig setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
		return this;
	}

	public String getProxyUsername() {
		return proxyUsername;
	}

	public NetworkConfig setProxyUsername(String proxyUsername) {
		this.proxyUsername = proxyUsername;
		return this;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public NetworkConfig setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
		return this;
	}

	public boolean isIgnoreCertErrors() {
		return ignoreCertErrors;
	}

	public NetworkConfig setIgnoreCertErrors(boolean ignoreCertErrors) {
		this.ignoreCertErrors = ignoreCertErrors;
		return this;
	}
}
