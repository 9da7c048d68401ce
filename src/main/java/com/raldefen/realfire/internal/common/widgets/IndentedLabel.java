/*
 * A horizontal separator line that fills its row and spans the given number of grid columns.
 */
package com.raldefen.realfire.internal.common.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class IndentedLabel extends Label {
	public IndentedLabel (Composite parent, int indent) {
		super (parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		// The indent argument becomes the horizontal span in GridData, so a value of 2 covers two
		// columns.
		setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, indent, 1));
	}
	
	@Override
	protected void checkSubclass () {
		/**
		 * Enable subclassing
		 */
		
	}

}
