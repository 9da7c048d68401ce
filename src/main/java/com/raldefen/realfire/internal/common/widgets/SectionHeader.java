/*
 * Builds a one-column header composite that fills the width. It holds a bold title, a wrapping
 * description only when the description is not blank, and an optional horizontal separator. The
 * header takes the parent's background so it matches its surroundings.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Bold title of a section with an optional description below it and an optional line under both.
 */
public class SectionHeader extends Composite {

	public SectionHeader(Composite parent, String title, String description, boolean separator) {
		super(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 2;
		setLayout(layout);
		setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		setBackground(parent.getBackground());

		Label titleLabel = new Label(this, SWT.NONE);
		// A null title gives an empty label instead of failing.
		titleLabel.setText(Dtils.emptyIfNull(title));
		titleLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
		if (Dtils.isNotBlank(description)) {
			// SWT.WRAP with horizontally grabbing FILL data makes a long description wrap at the
			// header's width instead of widening it.
			Label descLabel = new Label(this, SWT.WRAP);
			descLabel.setText(description);
			descLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		}
		if (separator) {
			new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		}
	}
}
