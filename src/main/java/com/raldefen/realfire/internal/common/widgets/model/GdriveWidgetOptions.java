/*
 * Holds one PathTarget option; the setter returns the instance so calls can be chained.
 */
package com.raldefen.realfire.internal.common.widgets.model;

import com.raldefen.realfire.internal.common.widgets.PathTarget;

public class GdriveWidgetOptions {

	private PathTarget pathType;

	public PathTarget getPathType() {
		return pathType;
	}

	public GdriveWidgetOptions setPathType(PathTarget pathType) {
		this.pathType = pathType;
		return this;
	}

}
