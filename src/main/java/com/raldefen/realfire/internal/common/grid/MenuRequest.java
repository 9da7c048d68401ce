package com.raldefen.realfire.internal.common.grid;

import com.raldefen.realfire.internal.common.MenuBuilder;

/**
 * What a context menu is opened on: the menu to fill, the grid selection at that moment and the
 * grid's data. The row and column are the first selected ones, or -1 when none is selected.
 */
public class MenuRequest {
	private final MenuBuilder menu;
	private final DatagridSelection selection;
	private final GridDataProvider dataProvider;
	private final DatagridConfig config;

	public MenuRequest(MenuBuilder menu, DatagridSelection selection, GridDataProvider dataProvider,
			DatagridConfig config) {
		this.menu = menu;
		this.selection = selection == null ? new DatagridSelection() : selection;
		this.dataProvider = dataProvider;
		this.config = config;
	}

	public MenuBuilder getMenu() {
		return menu;
	}

	public DatagridSelection getSelection() {
		return selection;
	}

	public boolean hasSelection() {
		return selection.hasSelection();
	}

	public int getRow() {
		return selection.getSelectedRows().isEmpty() ? -1 : selection.getSelectedRows().get(0);
	}

	public int getColumn() {
		return selection.getSelectedColumns().isEmpty() ? -1 : selection.getSelectedColumns().get(0);
	}

	public int getRowIndex() {
		return getRow();
	}

	public int getColumnIndex() {
		return getColumn();
	}

	/**
	 * Rows can be deleted from an enabled grid that holds rows, when some are selected.
	 */
	public boolean canDelete() {
		return (config == null || config.isEnabled()) && selection.getSelectedRowCount() > 0
				&& (dataProvider == null || dataProvider.getRowCount() > 0);
	}
}
