/*
 * Stored filter for which resource types the open-resource search covers. Both are on by default,
 * and each setter returns this, so a change can be passed straight to saving.
 */
package com.raldefen.realfire.internal.openresource.model;

import com.raldefen.common.core.json.JsonSerializable;

public class OpenResourceSettings implements JsonSerializable {
	
	private boolean searchObjects = true;
	private boolean searchMetadata = true;

	public boolean isSearchObjects() {
		return searchObjects;
	}

	public OpenResourceSettings setSearchObjects(boolean showObjects) {
		this.searchObjects = showObjects;
		return this;
	}

	public boolean isSearchMetadata() {
		return searchMetadata;
	}

	public OpenResourceSettings setSearchMetadata(boolean showMetadata) {
		this.searchMetadata = showMetadata;
		return this;
	}
	
}
