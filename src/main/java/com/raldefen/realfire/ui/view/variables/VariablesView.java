/*
 * Puts the variables widget into a workbench view. The widget is created with SWT.NONE in
 * createPartControl, and setFocus logs a trace and then gives it focus.
 */
package com.raldefen.realfire.ui.view.variables;

import com.raldefen.realfire.internal.logging.ErrorLogger;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.view.console.RfeViewPart;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * View part that hosts the variables widget.
 */
public class VariablesView extends RfeViewPart {

	public static final String ID = "com.raldefen.realfire.ui.view.variables.VariablesView";

	private com.raldefen.realfire.internal.variables.VariablesView widget;

	@Override
	public void createPartControl(Composite parent) {
		widget = new com.raldefen.realfire.internal.variables.VariablesView(parent, SWT.NONE);
		parent.layout();
	}

	@Override
	public void setFocus() {
		ErrorLogger.INSTANCE.trace(getClass());
		// widget is null until createPartControl has run.
		Utils.focusControl(widget);
	}
}
