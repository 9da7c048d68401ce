// Stand-in for the maker's licence-server message shapes (com.raldefen.license), written from its callers in this project.
package com.raldefen.license.common.update;

/** The update server's answer: whether a newer version exists and where to get it. */
public class CheckVersionResponse {

	private boolean available;
	private String latestVersion;
	private String updateType;
	private boolean manualInstall;
	private String updateDownloadUrl;
	private String updaterDownloadUrl;
	private String scriptsDownloadUrl;
	private String manualDownloadUrl;
	private String moreInfoUrl;
	private String releaseNotesUrl;
	private String releaseNotes;

	public boolean isAvailable() {
		return available;
	}

	public String getLatestVersion() {
		return latestVersion;
	}

	public String getUpdateType() {
		return updateType;
	}

	public boolean isManualInstall() {
		return manualInstall;
	}

	public String getUpdateDownloadUrl() {
		return updateDownloadUrl;
	}

	public String getUpdaterDownloadUrl() {
		return updaterDownloadUrl;
	}

	public String getScriptsDownloadUrl() {
		return scriptsDownloadUrl;
	}

	public String getManualDownloadUrl() {
		return manualDownloadUrl;
	}

	public String getMoreInfoUrl() {
		return moreInfoUrl;
	}

	public String getReleaseNotesUrl() {
		return releaseNotesUrl;
	}

	public String getReleaseNotes() {
		return releaseNotes;
	}
}
