/*
 * A view part that builds the internal dataloads widget directly in the view's parent and runs the
 * same action, toolbar and menu setup as the other views. When it gains focus, it logs a trace
 * entry and hands focus to that widget.
 */
package com.raldefen.realfire.ui.view.dataload;

import com.raldefen.realfire.internal.logging.ErrorLogger;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.view.console.RfeViewPart;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.widgets.Composite;

@SuppressWarnings("unused")
public class DataloadsView extends RfeViewPart {

	public static final String ID = "com.raldefen.realfire.ui.view.dataload.DataloadsView";

	private com.raldefen.realfire.internal.dataload.ui.DataloadsView dataloadsWidget;

	/**
	 * Create contents of the view part.
	 */
	@Override
	public void createPartControl(Composite parent) {
	    dataloadsWidget = new com.raldefen.realfire.internal.dataload.ui.DataloadsView(parent);
		// Laying out the parent right after the widget is added sizes the widget before the view
		// is first shown.
		parent.layout();

		createActions();
		initializeToolBar();
		initializeMenu();
	}

	/**
	 * Create the actions.
	 */
	private void createActions() {
	}

	/**
	 * Initialize the toolbar.
	 */
	private void initializeToolBar() {
		IToolBarManager toolbarManager = getViewSite().getActionBars().getToolBarManager();
	}

	/**
	 * Initialize the menu.
	 */
	private void initializeMenu() {
		IMenuManager menuManager = getViewSite().getActionBars().getMenuManager();
	}

	@Override
	public void setFocus() {
		ErrorLogger.INSTANCE.trace(this.getClass());
		// dataloadsWidget is assigned only in createPartControl, so this relies on the part
		// control already existing.
		Utils.focusControl(dataloadsWidget);
	}
}
