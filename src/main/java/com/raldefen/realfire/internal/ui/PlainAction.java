package com.raldefen.realfire.internal.ui;

/**
 * A push-button action that runs a Runnable.
 */
class PlainAction extends StyledAction {

	PlainAction(String name, Runnable runnable) {
		super(name, AS_PUSH_BUTTON, runnable);
	}

}
