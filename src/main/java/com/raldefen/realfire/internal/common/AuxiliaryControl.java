package com.raldefen.realfire.internal.common;

import org.eclipse.swt.widgets.Composite;

/**
 * A control shown beside the main content of a view.
 */
public abstract class AuxiliaryControl extends Composite {

	protected AuxiliaryControl(Composite parent, int style) {
		super(parent, style);
	}
}
