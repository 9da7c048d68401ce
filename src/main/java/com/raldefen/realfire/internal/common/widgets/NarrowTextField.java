/*
 * A TrimmedTextField laid out as a fixed narrow box: left aligned, not grabbing space, with a
 * 50-pixel width hint. This replaces the fill layout data set by the parent constructor.
 */
package com.raldefen.realfire.internal.common.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class NarrowTextField extends TrimmedTextField{

	public NarrowTextField(Composite parent, int style, String value) {
		super(parent, style, value);
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd.widthHint = 50;
		setLayoutData(gd);
	}

	public NarrowTextField(Composite parent) {
		// Uses a bordered field. The null value becomes empty text.
		this(parent, SWT.BORDER, null);
	}
	
}
