// Stand-in for the maker's licence-server message shapes (com.raldefen.license), written from its callers in this project.
package com.raldefen.license.common.update;

import com.raldefen.common.core.json.JsonSerializable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.raldefen.license.common.license.Product;

/** Asks the update server whether a newer version of a product exists. */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class CheckVersionRequest implements JsonSerializable {

	private String installationId;
	private String licenseKey;
	private String os;
	private String osArch;
	private String osVersion;
	private String version;
	private Product product;

	public CheckVersionRequest setInstallationId(String installationId) {
		this.installationId = installationId;
		return this;
	}

	public CheckVersionRequest setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
		return this;
	}

	public CheckVersionRequest setOs(String os) {
		this.os = os;
		return this;
	}

	public CheckVersionRequest setOsArch(String osArch) {
		this.osArch = osArch;
		return this;
	}

	public CheckVersionRequest setOsVersion(String osVersion) {
		this.osVersion = osVersion;
		return this;
	}

	public CheckVersionRequest setVersion(String version) {
		this.version = version;
		return this;
	}

	public CheckVersionRequest setProduct(Product product) {
		this.product = product;
		return this;
	}
}
