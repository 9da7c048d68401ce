/*
 * Hosts the widget that displays SOQL execution plans. A toolbar pin action flips the pinned flag.
 * isReusable uses that flag, together with whether the widget is empty, to decide if a caller may
 * load new input into this instance through setNewInput. A static counter hands out secondary ids,
 * so each instance can be told apart.
 */
package com.raldefen.realfire.ui.view.soqlexplainresult;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.logging.ErrorLogger;
import com.raldefen.realfire.internal.soqlexplain.SoqlExplainWidget;
import com.raldefen.realfire.ui.view.console.RfeViewPart;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.wb.swt.ResourceManager;

/***
 * Displays the execution plans for a given SOQL.
 * 
 *
 */
public class SoqlExplainView extends RfeViewPart {

	public static final String ID = "com.raldefen.ui.view.soqlexplain.SoqlExplainView";

	private SoqlExplainWidget widget;

	private static AtomicInteger secondaryId = new AtomicInteger();

	private Action actionPinView;

	/**
	 * Only the pin action changes this flag, and only isReusable reads it.
	 */
	boolean pinned = false;

	public SoqlExplainView() {
	}

	/**
	 * Create contents of the view part.
	 * 
	 * @param parent the parent composite
	 */
	@Override
	public void createPartControl(Composite parent) {
		widget = new SoqlExplainWidget(parent);

		createActions();
		initializeToolBar();
		initializeMenu();
	}

	private void createActions() {
		// Each run inverts pinned, so a second click unpins the view.
		actionPinView = new Action("Pin View",
				ResourceManager.getPluginImageDescriptor("com.raldefen.realfire.core", "icons/pin_view.gif")) {
			public void run() {
				pinned = !pinned;
			};
		};

		// The checked state is set once from pinned, which starts false.
		actionPinView.setChecked(pinned);
	}

	private void initializeToolBar() {
		IToolBarManager toolbarManager = getViewSite().getActionBars().getToolBarManager();

		toolbarManager.add(actionPinView);
	}

	private void initializeMenu() {
		getViewSite().getActionBars().getMenuManager();
	}

	@Override
	public void setFocus() {
		ErrorLogger.INSTANCE.trace(this.getClass());
	}

	/**
	 * This returns true only when the view is unpinned and the widget holds content. A pinned
	 * view, or an empty one, returns false.
	 */
	public boolean isReusable() {
		if (pinned || widget.isEmpty()) {
			return false;
		}

		return true;
	}

	public void setNewInput(SalesforceConnection conn, String soql) {
		widget.setInput(conn, soql);
	}

	/**
	 * Shares one atomic counter across all instances. The first call returns "1".
	 */
	public static String getSecondaryId() {
		return "" + secondaryId.incrementAndGet();
	}
}
