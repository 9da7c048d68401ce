/*
 * The constructor builds every item once, in a fixed order. In a simple grid the item fields for
 * search, toggle, child, delete, save and editor stay null. refreshActionsState uses toggleItem as
 * the marker that this full set exists. The bar stores no enable state of its own: each refresh
 * pulls it from the ResultsViewActions callbacks. The editor item reads the connection from the
 * view given to setResultsView, so that call has to come before the item is pressed.
 */
package com.raldefen.realfire.internal.view.grid;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.ui.preferences.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Toolbar above a SoqlResultsView: the query picker, refresh, batch fetch and, unless the grid is
 * simple, search, field filter, view toggle, child records, delete, save and open in editor. The
 * status text shows at its end.
 */
public class ActionsBar extends Composite {
	/**
	 * Counts offered in the batch dropdown, one menu item each. "All Batches" is added separately
	 * after a separator.
	 */
	private static final int[] BATCHES = { 1, 2, 5, 10, 25, 50 };

	private final Toolbar toolBar;
	private final ResultsViewActions actions;
	private SoqlResultsView resultsView;
	private String title;
	private ToolItem queryItem;
	private ToolItem refreshItem;
	private ToolItem batchItem;
	private ToolItem toggleItem;
	private ToolItem childItem;
	private ToolItem deleteItem;
	private ToolItem saveItem;
	private ToolItem editorItem;

	public ActionsBar(Composite parent, boolean simpleGrid, String title, ResultsViewActions actions) {
		super(parent, SWT.NONE);
		this.actions = actions;
		this.title = title;
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		toolBar = new Toolbar(this);
		// A blank or null title builds no query picker. queryItem then stays null, and
		// setQueryLabel does nothing.
		if (Dtils.isNotBlank(title)) {
			queryItem = toolBar.addMenuItem(title, null, null, this::fillQueryMenu);
			toolBar.addSeparator();
		}
		refreshItem = toolBar.addRefreshAction(actions::refreshRecords);
		// Pressing the button itself fetches one batch. Its dropdown is filled by fillBatchMenu
		// with the larger counts.
		batchItem = toolBar.addMenuItem(null, "icons2/arrow_right.png;icons2/arrow_right_dark.png",
				() -> actions.fetchMoreBatches(1), this::fillBatchMenu);
		batchItem.setToolTipText("Fetch the next batch of records");

		if (!simpleGrid) {
			toolBar.addSeparator();
			toolBar.addSearchBox(actions::search);
			toolBar.addFilterBox(actions::filterColumns);
			toggleItem = toolBar.addImageOnlyItem("icons2/editorOutput.png;icons2/editorOutput_dark.png",
					"Toggles between grid and form view", actions::toggleViewMode);
			childItem = toolBar.addCheckboxItem("icons2/subtypes.png;icons2/subtypes_dark.png", null,
					"Shows or hides the child records below the grid", Preferences.isSoqlShowChildRecords(),
					Preferences.SOQL_SHOW_CHILD_RECORDS, actions::setSplitLayout);
			toolBar.addSeparator();
			deleteItem = toolBar.addButton("icons2/cancel.png;icons2/cancel_dark.png", "Delete selected records",
					actions::deleteSelectedRecords);
			saveItem = toolBar.addSaveItem(actions::saveChanges);
			editorItem = toolBar.addImageOnlyItem("icons2/Execute.png;icons2/Execute_dark.png", "Open in query editor",
					() -> actions.openInEditor(resultsView.getQueryState().getConnection()));
		}
		// Added after every other item, so the status text sits at the end of the bar.
		toolBar.addStatusLabel();
		toolBar.build();
	}

	public void setResultsView(SoqlResultsView resultsView) {
		this.resultsView = resultsView;
	}

	/**
	 * Queries of the shown sobject, or of the title's before any result is shown.
	 */
	private void fillQueryMenu(MenuBuilder menu) {
		String sobject = resultsView != null && resultsView.getSobject() != null ? resultsView.getSobject().getName()
				: title;
		actions.populateContextMenu(sobject, menu);
	}

	/**
	 * Integer.MAX_VALUE fetches all remaining batches.
	 */
	private void fillBatchMenu(MenuBuilder menu) {
		for (int batches : BATCHES) {
			// Labels follow the count: 1 gives "1 Batch", 25 gives "25 Batches". Each lambda
			// captures its own loop value.
			menu.addItem(batches + (batches == 1 ? " Batch" : " Batches"), () -> actions.fetchMoreBatches(batches));
		}
		menu.addSeparator();
		menu.addItem("All Batches", () -> actions.fetchMoreBatches(Integer.MAX_VALUE));
	}

	public void setQueryLabel(String label) {
		// queryItem is null when no title was given, and may already be disposed together with the
		// bar.
		if (queryItem != null && !queryItem.isDisposed()) {
			queryItem.setText(label);
			layout(true);
		}
	}

	public void refreshActionsState() {
		if (isDisposed()) {
			return;
		}

		// idle is false while a query or batch fetch is loading or the refresh job is busy, and
		// then every item is disabled. editable also needs a built grid and no error. After a
		// failed query there is no grid, so editing items stay off while refresh can still be
		// used.
		boolean idle = !actions.isLoading() && !actions.isBusy();
		boolean editable = idle && actions.hasGrid() && actions.isErrorFree();
		refreshItem.setEnabled(idle && actions.isQueryReady());
		batchItem.setEnabled(idle && actions.hasMoreRecords());
		// toggleItem is non-null only when the full item set was built, so the other four fields
		// are set too.
		if (toggleItem != null) {
			toggleItem.setEnabled(editable);
			childItem.setEnabled(editable && actions.isChildSplitAvailable());
			deleteItem.setEnabled(editable);
			saveItem.setEnabled(editable);
			editorItem.setEnabled(idle && actions.isQueryReady());
		}
	}

	public void setStatus(String status) {
		// Status updates may arrive after the bar has been disposed, and are dropped then.
		if (!isDisposed()) {
			toolBar.setStatus(status);
		}
	}

	public void setStatusError(String status) {
		if (!isDisposed()) {
			toolBar.setErrorStatus(status);
		}
	}
}
