/*
 * An SWT Text field that trims its content on both read and write, and by default fills its cell
 * horizontally. Empty content reads back as null, so callers check blankness with null-safe
 * helpers. withWidthHint returns this for chaining after construction.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class TrimmedTextField extends Text{

	public TrimmedTextField(Composite parent) {
		this(parent, SWT.BORDER);
	}

	public TrimmedTextField(Composite parent, int style) {
		this(parent, style, null);
	}
	
	public TrimmedTextField(Composite parent, int style, String value) {
		super(parent, style);
	    setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		setText(value);
	}

	public TrimmedTextField withWidthHint(int hint) {
		// This replaces the default fill layout with left alignment and the given width hint,
		// while still grabbing extra horizontal space.
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd.widthHint = hint;
	    setLayoutData(gd);
	    
	    return this;
	}
	
	@Override
	public String getText() {
		// For example, "  abc " reads as "abc", and "   " or "" reads as null.
		return Dtils.nullIfEmpty(super.getText().trim());
	}
	
	@Override
	public void setText(String text) {
		// A null argument clears the field, and surrounding spaces are removed before display.
		super.setText(Dtils.emptyIfNull(text).trim());
	}
	
	@Override
	protected void checkSubclass() { }
}
