/*
 * Holds the path target for a chooser, folder by default, with a setter that returns the object
 * for chaining.
 */
package com.raldefen.realfire.internal.common.widgets;

public class PathSelectionOptions {
	
	private PathTarget type = PathTarget.folder;
	
	public PathSelectionOptions() {
		
	}

	public PathTarget getType() {
		return type;
	}

	public PathSelectionOptions setType(PathTarget type) {
		this.type = type;
		return this;
	}

}
