package com.raldefen.realfire.internal.ui;

/**
 * A styled action whose image the caller sets.
 */
class ImageStyledAction extends StyledAction {

	ImageStyledAction(String name, int style, Runnable runnable) {
		super(name, style, runnable);
	}

}
