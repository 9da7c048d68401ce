// Stand-in for the maker's data-loader library (com.raldefen.dataloader), written from its callers in this project.
package com.raldefen.dataloader.common.restclient;

import com.raldefen.common.core.network.NetworkConfig;

/** Network settings (proxy) for the notification clients. */
public class RestClientOptions {

	private NetworkConfig networkConfig;

	public RestClientOptions setNetworkConfig(NetworkConfig networkConfig) {
		this.networkConfig = networkConfig;
		return this;
	}
}
