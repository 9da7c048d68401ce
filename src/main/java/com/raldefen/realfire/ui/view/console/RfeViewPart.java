package com.raldefen.realfire.ui.view.console;

import org.eclipse.ui.part.ViewPart;

/**
 * Base of the program's views.
 */
public abstract class RfeViewPart extends ViewPart {
}
