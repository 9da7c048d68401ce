package com.raldefen.realfire.internal.common.widgets;

/**
 * Kind of a MessageDialog2 message; it picks the dialog's image.
 */
public enum MessageType {
	info, success, warning, error
}
