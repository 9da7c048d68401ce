/*
 * Eclipse view part that hosts the internal favorites widget. createPartControl wraps the widget
 * in a SubscribedPanel under the workbench parent, then runs the action, toolbar and menu setup
 * hooks. setFocus logs a trace and forwards focus to that widget, so it relies on
 * createPartControl having assigned the field first.
 */
package com.raldefen.realfire.ui.view.favorites;

import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.logging.ErrorLogger;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.view.console.RfeViewPart;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class FavoritesView extends RfeViewPart {

	public FavoritesView() {
	}

	/**
	 * Identifier under which the workbench registers and opens this view.
	 */
	public final static String	ID	= "com.raldefen.realfire.ui.view.favorites.FavoritesView";

	private com.raldefen.realfire.internal.view.favorites.FavoritesView	widget;

	/**
	 * Create contents of the view part.
	 * 
	 * @param parent
	 */
	@Override
	public void createPartControl(Composite parent) {
		SubscribedPanel c = new SubscribedPanel(parent, SWT.NONE);
		// The widget's parent is the panel c, not the view's parent, so the panel sits between the
		// workbench and the widget.
		widget = new com.raldefen.realfire.internal.view.favorites.FavoritesView(c);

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
		getViewSite().getActionBars()
			.getToolBarManager();
	}

	/**
	 * Initialize the menu.
	 */
	private void initializeMenu() {
		getViewSite().getActionBars()
			.getMenuManager();
	}

	@Override
	public void setFocus() {
		ErrorLogger.INSTANCE.trace(getClass());
		Utils.focusControl(widget);
	}
}
