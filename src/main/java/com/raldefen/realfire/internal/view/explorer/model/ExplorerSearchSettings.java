/*
 * Three independent search flags with fluent setters that return the same instance. With the
 * defaults, field names and metadata are searched and relationships are not.
 */
package com.raldefen.realfire.internal.view.explorer.model;

import com.raldefen.common.core.json.JsonSerializable;

/**
 * What the explorer's filter box searches besides connections and objects. Kept as JSON in the
 * preferences.
 */
public class ExplorerSearchSettings implements JsonSerializable {

	private boolean searchFields = true;
	private boolean searchRels = false;
	private boolean searchMetadata = true;

	public boolean isSearchFields() {
		return searchFields;
	}

	/**
	 * Returns this so calls chain, for example new
	 * ExplorerSearchSettings().setSearchRels(true).setSearchMetadata(false).
	 */
	public ExplorerSearchSettings setSearchFields(boolean searchFields) {
		this.searchFields = searchFields;
		return this;
	}

	public boolean isSearchRels() {
		return searchRels;
	}

	public ExplorerSearchSettings setSearchRels(boolean searchRels) {
		this.searchRels = searchRels;
		return this;
	}

	public boolean isSearchMetadata() {
		return searchMetadata;
	}

	public ExplorerSearchSettings setSearchMetadata(boolean searchMetadata) {
		this.searchMetadata = searchMetadata;
		return this;
	}
}
