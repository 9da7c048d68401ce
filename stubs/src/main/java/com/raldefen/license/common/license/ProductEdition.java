// Stand-in for the maker's licence-server message shapes (com.raldefen.license), written from its callers in this project.
package com.raldefen.license.common.license;

/** Edition of a licensed product. */
public enum ProductEdition {
	free("Free"), essential("Essential"), professional("Professional"), enterprise("Enterprise");

	private final String name;

	ProductEdition(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
