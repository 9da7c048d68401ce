// Stand-in for the maker's licence-server message shapes (com.raldefen.license), written from its callers in this project.
package com.raldefen.license.common.license;

import com.raldefen.common.core.json.JsonSerializable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/** Asks the licence server for the licence bound to an installation. */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class GetLicenseRequest implements JsonSerializable {

	private String installationId;

	public GetLicenseRequest setInstallationId(String installationId) {
		this.installationId = installationId;
		return this;
	}
}
