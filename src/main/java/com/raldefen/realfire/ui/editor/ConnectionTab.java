package com.raldefen.realfire.ui.editor;

/**
 * The tabs of the connection editor.
 */
public enum ConnectionTab {
	objects, favorites
}
