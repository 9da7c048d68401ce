package com.raldefen.realfire.internal.view.grid;

import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

/**
 * What the actions bar of a results view runs, and the state it enables its items by.
 */
public interface ResultsViewActions {

	void fetchMoreBatches(int batches);

	void saveChanges();

	boolean hasMoreRecords();

	boolean isLoading();

	void refreshRecords();

	boolean isQueryReady();

	void toggleViewMode();

	void deleteSelectedRecords();

	void search(String pattern);

	void filterColumns(String searchColumns);

	void setSplitLayout(boolean splitLayout);

	/**
	 * Fills the menu with the queries that can replace the current one for the sobject.
	 */
	void populateContextMenu(String sobject, MenuBuilder menu);

	boolean isChildSplitAvailable();

	boolean isErrorFree();

	boolean hasGrid();

	boolean isBusy();

	void openInEditor(SalesforceConnection connection);
}
