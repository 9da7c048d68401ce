package com.raldefen.realfire.internal.common;

import org.eclipse.swt.widgets.Composite;

/**
 * A control laid over a view's content.
 */
public abstract class Overlay extends Composite {

	protected Overlay(Composite parent, int style) {
		super(parent, style);
	}
}
