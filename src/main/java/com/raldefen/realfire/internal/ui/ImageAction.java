package com.raldefen.realfire.internal.ui;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * A push-button action with an image that runs a Runnable.
 */
class ImageAction extends PlainAction {

	ImageAction(String name, ImageDescriptor descriptor, Runnable runnable) {
		super(name, runnable);
		setImageDescriptor(descriptor);
	}

}
