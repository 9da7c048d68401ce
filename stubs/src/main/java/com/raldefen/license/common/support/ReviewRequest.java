// Stand-in for the maker's licence-server message shapes (com.raldefen.license), written from its callers in this project.
package com.raldefen.license.common.support;

import com.raldefen.common.core.json.JsonSerializable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/** A product review sent to the vendor. */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class ReviewRequest implements JsonSerializable {

	private String product;
	private String version;
	private String edition;
	private String email;
	private String firstName;
	private String lastName;
	private String installationId;
	private String message;
	private String title;
	private Double rating;
	private String jobRole;
	private String company;

	public void setProduct(String product) {
		this.product = product;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setEdition(String edition) {
		this.edition = edition;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setInstallationId(String installationId) {
		this.installationId = installationId;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setRating(Double rating) {
		this.rating = rating;
	}

	public void setJobRole(String jobRole) {
		this.jobRole = jobRole;
	}

	public void setCompany(String company) {
		this.company = company;
	}
}
