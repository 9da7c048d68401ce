package com.raldefen.realfire.ui;

/**
 * The light and dark theme parts of an image id.
 */
public class ImageIds {
	public String light;
	public String dark;
}
