// Stand-in for the maker's licence-server message shapes (com.raldefen.license), written from its callers in this project.
package com.raldefen.license.common.update;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.raldefen.common.core.network.NetworkConfig;

/** Instructions written for the external updater program. */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class RealfireUpdateRequest {

	private String appPath;
	private String installationId;
	private String licenseKey;
	private String scriptsDownloadUrl;
	private String updateFile;
	private String updateType;
	private String errorUploadUrl;
	private String currentVersion;
	private String newVersion;
	private String errorSimulationCode;
	private NetworkConfig networkConfig;

	public void setAppPath(String appPath) {
		this.appPath = appPath;
	}

	public void setInstallationId(String installationId) {
		this.installationId = installationId;
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	public void setScriptsDownloadUrl(String scriptsDownloadUrl) {
		this.scriptsDownloadUrl = scriptsDownloadUrl;
	}

	public void setUpdateFile(String updateFile) {
		this.updateFile = updateFile;
	}

	public void setUpdateType(String updateType) {
		this.updateType = updateType;
	}

	public void setErrorUploadUrl(String errorUploadUrl) {
		this.errorUploadUrl = errorUploadUrl;
	}

	public void setCurrentVersion(String currentVersion) {
		this.currentVersion = currentVersion;
	}

	public void setNewVersion(String newVersion) {
		this.newVersion = newVersion;
	}

	public void setErrorSimulationCode(String errorSimulationCode) {
		this.errorSimulationCode = errorSimulationCode;
	}

	public void setNetworkConfig(NetworkConfig networkConfig) {
		this.networkConfig = networkConfig;
	}
}
