// Stand-in for the maker's data-loader library (com.raldefen.dataloader), written from its callers in this project.
package com.raldefen.dataloader.common.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/** Options file handed to the dataloader process. */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class DataloadOptions {

	private String env;
	private String envId;
	private String realfireEdition;
	private String realfireVersion;
	private String licenseKey;
	private boolean debug;

	public DataloadOptions setEnv(String env) {
		this.env = env;
		return this;
	}

	public DataloadOptions setEnvId(String envId) {
		this.envId = envId;
		return this;
	}

	public DataloadOptions setRealfireEdition(String realfireEdition) {
		this.realfireEdition = realfireEdition;
		return this;
	}

	public DataloadOptions setRealfireVersion(String realfireVersion) {
		this.realfireVersion = realfireVersion;
		return this;
	}

	public DataloadOptions setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
		return this;
	}

	public DataloadOptions setDebug(boolean debug) {
		this.debug = debug;
		return this;
	}
}
