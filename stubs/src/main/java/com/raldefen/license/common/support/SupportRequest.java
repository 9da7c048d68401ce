// Stand-in for the maker's licence-server message shapes (com.raldefen.license), written from its callers in this project.
package com.raldefen.license.common.support;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/** A support ticket sent to the vendor; logs and screenshot are gzip+Base64 text. */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class SupportRequest {

	private String subject;
	private String body;
	private String email;
	private String firstName;
	private String lastName;
	private String installationId;
	private String licenseKey;
	private String environment;
	private String version;
	private String eclipseLog;
	private String realfireLog;
	private String realforceLog;
	private String workspaceFilesTree;
	private String screenshot;

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setInstallationId(String installationId) {
		this.installationId = installationId;
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setEclipseLog(String eclipseLog) {
		this.eclipseLog = eclipseLog;
	}

	public void setRealfireLog(String realfireLog) {
		this.realfireLog = realfireLog;
	}

	public void setRealforceLog(String realforceLog) {
		this.realforceLog = realforceLog;
	}

	public void setWorkspaceFilesTree(String workspaceFilesTree) {
		this.workspaceFilesTree = workspaceFilesTree;
	}

	public void setScreenshot(String screenshot) {
		this.screenshot = screenshot;
	}
}
