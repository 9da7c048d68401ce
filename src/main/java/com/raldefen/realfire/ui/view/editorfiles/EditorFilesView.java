/*
 * Puts the internal editor files widget into a workbench view. createPartControl builds the widget
 * in the parent the workbench passes in, and setFocus logs a trace and then gives focus to that
 * widget.
 */
package com.raldefen.realfire.ui.view.editorfiles;

import com.raldefen.realfire.internal.logging.ErrorLogger;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.view.console.RfeViewPart;

import org.eclipse.swt.widgets.Composite;

/**
 * View part that hosts the editor files widget.
 */
public class EditorFilesView extends RfeViewPart {

	public static final String ID = "com.raldefen.realfire.ui.view.editorfiles.EditorFilesView";

	private com.raldefen.realfire.internal.editorfiles.EditorFilesView widget;

	@Override
	public void createPartControl(Composite parent) {
		widget = new com.raldefen.realfire.internal.editorfiles.EditorFilesView(parent);
		// Lays out the parent now, so the new widget is sized without waiting for a resize.
		parent.layout();
	}

	@Override
	public void setFocus() {
		ErrorLogger.INSTANCE.trace(getClass());
		Utils.focusControl(widget);
	}
}
