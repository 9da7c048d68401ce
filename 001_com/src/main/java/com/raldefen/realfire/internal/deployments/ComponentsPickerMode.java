package com.raldefen.realfire.internal.deployments;

/**
 * What a components picker selects for: retrieve, upsert or delete lists of a deployment, a
 * comparison, a package.xml selection or plain viewing.
 */
public enum ComponentsPickerMode {
	retrieve, upsert, pre_delete, post_delete, compare, packagexmlselect, view;

	/**
	 * Wildcard members (*) only mean something in a retrieve request or a package.xml.
	 */
	public boolean supportsWildcards() {
		return this == retrieve || this == packagexmlselect;
	}
}
