/*
 * Places the async SOQL widget straight in the view's parent and lays the parent out so the widget
 * is sized at once. On focus, it logs a trace before handing focus to the widget.
 */
package com.raldefen.realfire.ui.view.asyncsoql;

import com.raldefen.realfire.internal.asyncsoql.AsyncSoqlView;
import com.raldefen.realfire.internal.logging.ErrorLogger;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.view.console.RfeViewPart;

import org.eclipse.swt.widgets.Composite;

/**
 * View part that hosts the async SOQL entries and their runs.
 */
public class AsyncSoqlsView extends RfeViewPart {

	/**
	 * The view id the workbench uses to find or open this view.
	 */
	public static final String ID = "com.raldefen.realfire.ui.view.asyncsoql.AsyncSoqlsView";

	private AsyncSoqlView widget;

	@Override
	public void createPartControl(Composite parent) {
		widget = new AsyncSoqlView(parent);
		parent.layout();
	}

	@Override
	public void setFocus() {
		ErrorLogger.INSTANCE.trace(getClass());
		Utils.focusControl(widget);
	}
}
