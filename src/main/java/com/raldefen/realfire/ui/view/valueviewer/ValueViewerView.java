/*
 * Puts the value viewer panel into a workbench view. The panel is built in createPartControl, and
 * setFocus logs a trace and then passes focus to it.
 */
package com.raldefen.realfire.ui.view.valueviewer;

import com.raldefen.realfire.internal.logging.ErrorLogger;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.valueviewer.ValueViewerPanel;
import com.raldefen.realfire.ui.view.console.RfeViewPart;

import org.eclipse.swt.widgets.Composite;

/**
 * View part that hosts the value viewer panel.
 */
public class ValueViewerView extends RfeViewPart {

	public static final String ID = "com.raldefen.realfire.ui.view.valueviewer.ValueViewerView";

	private ValueViewerPanel widget;

	@Override
	public void createPartControl(Composite parent) {
		widget = new ValueViewerPanel(parent);
		// Lays out the parent right away so the panel gets its size.
		parent.layout();
	}

	@Override
	public void setFocus() {
		ErrorLogger.INSTANCE.trace(getClass());
		Utils.focusControl(widget);
	}
}
