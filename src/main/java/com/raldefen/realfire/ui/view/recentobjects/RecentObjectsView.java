/*
 * Eclipse view part that places a RecentObjectsWidget inside a SubscribedPanel in the workbench
 * parent, then runs the action, toolbar and menu setup hooks in that order. setFocus logs a trace
 * for this class and forwards focus to the widget. The widget is assigned only in
 * createPartControl, so focus requests rely on that having run.
 */
package com.raldefen.realfire.ui.view.recentobjects;

import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.logging.ErrorLogger;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.view.recentobjects.RecentObjectsWidget;
import com.raldefen.realfire.ui.view.console.RfeViewPart;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class RecentObjectsView extends RfeViewPart {


	/**
	 * Identifier under which the workbench registers and opens this view.
	 */
	public final static String	ID		= "com.raldefen.realfire.ui.view.recentobjects.RecentObjectsView";

	private RecentObjectsWidget			widget;

	/**
	 * Create contents of the view part.
	 * 
	 * @param parent
	 */
	@Override
	public void createPartControl(Composite parent) {
		SubscribedPanel c = new SubscribedPanel(parent,SWT.NONE);
		widget = new RecentObjectsWidget(c);
		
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
		ErrorLogger.INSTANCE.trace(this.getClass());
		Utils.focusControl(widget);
	}
}
