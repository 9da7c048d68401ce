// Stand-in for the maker's licence-server message shapes (com.raldefen.license), written from its callers in this project.
package com.raldefen.license.common.license;

/** A product a licence or an update check is about. */
public enum Product {
	realfire("Realfire"), realforce("Realforce"), dataloader("Dataloader");

	private final String name;

	Product(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
