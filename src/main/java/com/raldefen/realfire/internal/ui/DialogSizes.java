package com.raldefen.realfire.internal.ui;

import org.eclipse.swt.graphics.Point;

/**
 * The initial size most dialogs open with.
 */
public class DialogSizes {

	public static final Point DEFAULT_SIZE = new Point(800, 600);
}
