package com.raldefen.realfire.internal.common;

import org.eclipse.swt.widgets.Composite;

/**
 * The panel that holds a view's main content.
 */
public abstract class ContentPanel extends Composite {

	protected ContentPanel(Composite parent, int style) {
		super(parent, style);
	}
}
