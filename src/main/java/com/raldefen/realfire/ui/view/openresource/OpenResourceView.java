/*
 * Minimal Eclipse view part that creates the internal open-resource widget in the workbench parent
 * and forwards focus to it through Utils.
 */
package com.raldefen.realfire.ui.view.openresource;

import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class OpenResourceView extends ViewPart {


	public final static String	ID		= "com.raldefen.realfire.ui.view.openresource.OpenResourceView";

	private com.raldefen.realfire.internal.openresource.OpenResourceView			widget;

	/**
	 * Create contents of the view part.
	 * 
	 * @param parent
	 */
	@Override
	public void createPartControl(Composite parent) {
		widget = new com.raldefen.realfire.internal.openresource.OpenResourceView(parent, null);
	}

	@Override
	public void setFocus() {
		// The field is only assigned in createPartControl, so this relies on the workbench calling
		// that method first.
		Utils.focusControl(widget);
	}
}
