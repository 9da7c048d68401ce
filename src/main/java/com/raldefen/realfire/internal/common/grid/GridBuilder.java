package com.raldefen.realfire.internal.common.grid;

import com.raldefen.realfire.internal.connection.SalesforceConnection;

import java.util.function.Consumer;
import java.util.function.IntPredicate;

/**
 * Chained settings of a GridController, kept in a DatagridConfig.
 */
public class GridBuilder {

	private final DatagridConfig config = new DatagridConfig();
	private IntPredicate rowFilter;
	private boolean autoResize;

	public GridBuilder connection(SalesforceConnection connection) {
		config.setConnection(connection);
		return this;
	}

	public GridBuilder bodyProvider(GridDataProvider provider) {
		config.setTextProvider(provider);
		return this;
	}

	public GridBuilder columnHeaderProvider(RowDataProvider provider) {
		config.setRowDataProvider(provider);
		return this;
	}

	public GridBuilder rowHeaderProvider(AlignmentProvider provider) {
		config.setAlignmentProvider(provider);
		return this;
	}

	public GridBuilder sorter(SortModel sorter) {
		config.setSortModel(sorter);
		return this;
	}

	/**
	 * Told each row index on refresh; rows it rejects are hidden until all rows are shown again.
	 */
	public GridBuilder rowFilter(IntPredicate rowFilter) {
		this.rowFilter = rowFilter;
		return this;
	}

	public GridBuilder nullValue(String nullValue) {
		config.setNullDisplay(nullValue);
		return this;
	}

	/**
	 * Run by the save key.
	 */
	public GridBuilder onSave(Runnable action) {
		config.setRefreshAction(action);
		return this;
	}

	public GridBuilder onSelection(Consumer<GridSelection> listener) {
		config.setSelectionListener(selection -> listener.accept(new GridSelection(selection)));
		return this;
	}

	/**
	 * Fits the columns to their content once the grid is built.
	 */
	public GridBuilder autoResize(boolean autoResize) {
		this.autoResize = autoResize;
		return this;
	}

	/**
	 * Records of a query fetched in batches can be edited and deleted in the grid.
	 */
	public GridBuilder batchFetchEnabled(boolean enabled) {
		config.setEnabled(enabled);
		return this;
	}

	DatagridConfig getConfig() {
		return config;
	}

	IntPredicate getRowFilter() {
		return rowFilter;
	}

	boolean isAutoResize() {
		return autoResize;
	}
}
