/*
 * Tells a chooser's dialogs to open or save; isOpen and isSave test which.
 */
package com.raldefen.realfire.internal.common.widgets;

public enum OpenSaveMode {

	save,
	open;

	public boolean isOpen() {
		return this == open;
	}

	public boolean isSave() {
		return this == save;
	}

}
