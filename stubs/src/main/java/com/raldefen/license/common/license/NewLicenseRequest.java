// Stand-in for the maker's licence-server message shapes (com.raldefen.license), written from its callers in this project.
package com.raldefen.license.common.license;

import com.raldefen.common.core.json.JsonSerializable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import java.util.List;

/** Asks the licence server for a new, activated or free licence. */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class NewLicenseRequest implements JsonSerializable {

	private String installationId;
	private String licenseKey;
	private String activationKey;
	private String firstName;
	private String lastName;
	private String email;
	private String company;
	private String version;
	private String ip;
	private String osType;
	private String osVersion;
	private String osArch;
	private List<Product> products;

	public NewLicenseRequest setInstallationId(String installationId) {
		this.installationId = installationId;
		return this;
	}

	public NewLicenseRequest setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
		return this;
	}

	public NewLicenseRequest setActivationKey(String activationKey) {
		this.activationKey = activationKey;
		return this;
	}

	public NewLicenseRequest setFirstName(String firstName) {
		this.firstName = firstName;
		return this;
	}

	public NewLicenseRequest setLastName(String lastName) {
		this.lastName = lastName;
		return this;
	}

	public NewLicenseRequest setEmail(String email) {
		this.email = email;
		return this;
	}

	public NewLicenseRequest setCompany(String company) {
		this.company = company;
		return this;
	}

	public NewLicenseRequest setVersion(String version) {
		this.version = version;
		return this;
	}

	public NewLicenseRequest setIp(String ip) {
		this.ip = ip;
		return this;
	}

	public NewLicenseRequest setOsType(String osType) {
		this.osType = osType;
		return this;
	}

	public NewLicenseRequest setOsVersion(String osVersion) {
		this.osVersion = osVersion;
		return this;
	}

	public NewLicenseRequest setOsArch(String osArch) {
		this.osArch = osArch;
		return this;
	}

	public NewLicenseRequest setProducts(List<Product> products) {
		this.products = products;
		return this;
	}
}
