/*
 * A view part that places a DataAccountsPanel inside a SubscribedPanel and then runs the action,
 * toolbar and menu setup steps. Those steps only look up their managers and add no contributions.
 * Gaining focus only records a trace entry.
 */
package com.raldefen.realfire.ui.view.dataaccounts;

import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.dataaccounts.DataAccountsPanel;
import com.raldefen.realfire.internal.logging.ErrorLogger;
import com.raldefen.realfire.ui.view.console.RfeViewPart;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

@SuppressWarnings("unused")
public class DataAccountsView extends RfeViewPart {

	public static final String ID="com.raldefen.realfire.ui.view.dataaccounts.DataAccounts";

    private DataAccountsPanel widget;

	/**
	 * Create contents of the view part.
	 */
	@Override
	public void createPartControl(Composite parent) {
	    // The SubscribedPanel is created first so the accounts panel has a parent, and only the
	    // inner panel is kept in a field.
	    SubscribedPanel pnl = new SubscribedPanel(parent, SWT.NULL);
	    this.widget = new DataAccountsPanel(pnl, SWT.NULL);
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
		// Focus is not passed on to the panel; the call only logs this class.
		ErrorLogger.INSTANCE.trace(this.getClass());
	}
}
