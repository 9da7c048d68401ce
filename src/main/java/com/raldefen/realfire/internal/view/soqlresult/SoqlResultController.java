/*
 * Declares what a SOQL result view's controller offers: reloading and paging, deleting and saving
 * records, filtering rows and fields, switching view mode, highlighting differences, pinning,
 * showing related data, filling dataset menus, and state checks such as loading, busy and
 * error-free.
 */
package com.raldefen.realfire.internal.view.soqlresult;

import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

public interface SoqlResultController {

	void refresh();

	void fetchMoreBatches(int batches);

	void deleteSelectedRecords();

	boolean isLoading();

	boolean hasMoreRecords();

	boolean isQueryReady();

	void filterRecords(String text, boolean force);

	void filterFields(String text, boolean force);

	void toggleViewMode();

	void setHighlightDifferences(boolean highlight);

	void applyHiddenFields();

	void saveChanges();

	void setPinned(boolean pinned);

	void setRelatedVisible(boolean visible);

	void fillDatasetMenu(String datasetName, MenuBuilder menu);

	boolean isErrorFree();

	boolean hasGrid();

	boolean isBusy();

	void runInConnection(SalesforceConnection conn);

}
