/*
 * Hosts a results panel that runs a SOSL search and reports back through the ActionBarHost
 * callbacks, which write to the title tooltip, the status line and the Execute Again toolbar
 * button. setNewInput stores the script name and starts the search, and isReusable later compares
 * against that stored name. createPartControl must run before setNewInput, because it creates both
 * the panel and the action.
 */
package com.raldefen.realfire.ui.view.soslresult;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.view.soqlresult.ActionBarHost;
import com.raldefen.realfire.internal.view.sosl.SoslResultsView2;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.view.console.RfeViewPart;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPartConstants;

/**
 * Shows the results of a SOSL search, one tab per object. A view is reused for the next run of
 * the same script while it is not executing.
 */
public class SoslResultsView extends RfeViewPart implements ActionBarHost {

	public static final String ID = "com.raldefen.realfire.ui.view.soslresult.SoslResultsView";

	/**
	 * All instances share this counter. getSecondaryId returns "1" on the first call, then "2",
	 * and so on, so every call gets a new id.
	 */
	private static final AtomicInteger secondaryId = new AtomicInteger();

	private SoslResultsView2 resultsPanel;
	private String scriptName;
	private Action executeAction;

	public static String getSecondaryId() {
		return String.valueOf(secondaryId.incrementAndGet());
	}

	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(Utils.createGridLayout(1, 0, 0));
		resultsPanel = new SoslResultsView2(parent, this, true);
		resultsPanel.setLayoutData(Utils.fillGridData());

		executeAction = new Action("Execute Again", UIResources.getImageDescriptor("icons2/Execute.png;icons2/Execute_dark.png")) {
			@Override
			public void run() {
				resultsPanel.reexecute();
			}
		};
		// Starts disabled. Only refreshActionsState turns it on, and only when the panel reports
		// that it can execute.
		executeAction.setEnabled(false);
		getViewSite().getActionBars().getToolBarManager().add(executeAction);
	}

	public void setNewInput(SalesforceConnection connection, String sosl, String scriptName) {
		this.scriptName = scriptName;
		setPartName("Sosl Results - " + connection.getName());
		resultsPanel.executeSosl(connection, sosl);
	}

	/**
	 * Not while a search runs, and only for the script that filled it, compared ignoring case.
	 */
	public boolean isReusable(String scriptName) {
		// A view that setNewInput never filled has a null scriptName, so it is never reused. A
		// null argument is never matched either.
		return resultsPanel != null && !resultsPanel.isExecuting() && this.scriptName != null
				&& this.scriptName.equalsIgnoreCase(scriptName);
	}

	@Override
	public void setFocus() {
		// Focus is passed only while the panel exists and is not disposed. A call before
		// createPartControl, or after disposal, does nothing.
		if (resultsPanel != null && !resultsPanel.isDisposed())
			resultsPanel.setFocus();
	}

	@Override
	public void refreshActionsState() {
		if (executeAction != null)
			executeAction.setEnabled(resultsPanel.canExecute());
	}

	@Override
	public void setDatagridTooltip(String tooltip) {
		setTitleToolTip(tooltip);
	}

	@Override
	public void setStatusError(String status) {
		statusLine().setErrorMessage(status);
	}

	@Override
	public void setStatus(String status) {
		// Clears any earlier error first, because the status line shows an error in place of the
		// normal message.
		statusLine().setErrorMessage(null);
		statusLine().setMessage(status);
	}

	@Override
	public void setDirty(boolean dirty) {
		firePropertyChange(IWorkbenchPartConstants.PROP_DIRTY);
	}

	private IStatusLineManager statusLine() {
		return getViewSite().getActionBars().getStatusLineManager();
	}
}
