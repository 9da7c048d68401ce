/*
 * Holds the input of a cross table as plain mutable properties. A CrossTableModel copies the row
 * height, the flags and the menu and selection hooks into its grid config once, when it is built,
 * so later changes to these do not reach that config. Row changes reach the model only on its next
 * rebuild, while columns and the cell provider are read live.
 */
package com.raldefen.realfire.internal.common.crosstable;

import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.grid.DatagridSelection;
import com.raldefen.realfire.internal.common.grid.MenuPopulator;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * What a cross table shows: its row and column items, the cells between them and its sizes and
 * menus.
 */
public class CrossTableSource<R, C> {
	private List<R> rows = new ArrayList<>();
	private List<C> columns = new ArrayList<>();
	private CrossTableCellProvider<R, C> provider;
	/**
	 * Defaults used until a setter is called: a row height of 22, a row header width of 50 and a
	 * column width of 200.
	 */
	private int rowHeight = 22;
	private int rowHeaderWidth = 50;
	private int defaultColumnWidth = 200;
	/**
	 * Integer.MAX_VALUE means no cap, so getColumnWidth gives the default width. With a default of
	 * 200 and a maximum of 150, it gives 150.
	 */
	private int maxCellWidth = Integer.MAX_VALUE;
	/**
	 * False by default, in which case the model ignores every sort key.
	 */
	private boolean sortable;
	private boolean editable;
	private MenuPopulator menuPopulator;
	private Consumer<DatagridSelection> selectionHandler;
	private Consumer<MenuBuilder> exportMenu;

	public List<R> getRows() {
		return rows;
	}

	public void setRows(List<R> rows) {
		// Null becomes an empty list, so the model can iterate without a null check. A non-null
		// list is kept as the same instance, so later changes to the caller's list show here.
		this.rows = rows == null ? new ArrayList<>() : rows;
	}

	public List<C> getColumns() {
		return columns;
	}

	public void setColumns(List<C> columns) {
		// The same null rule applies to columns. Because the model reads this list live, changing
		// it changes the column count at once.
		this.columns = columns == null ? new ArrayList<>() : columns;
	}

	public CrossTableCellProvider<R, C> getProvider() {
		return provider;
	}

	public void setProvider(CrossTableCellProvider<R, C> provider) {
		this.provider = provider;
	}

	public int getRowHeight() {
		return rowHeight;
	}

	public void setRowHeight(int rowHeight) {
		this.rowHeight = rowHeight;
	}

	public int getRowHeaderWidth() {
		return rowHeaderWidth;
	}

	public void setRowHeaderWidth(int rowHeaderWidth) {
		this.rowHeaderWidth = rowHeaderWidth;
	}

	/**
	 * Columns get the default width, but no more than the maximum cell width.
	 */
	public int getColumnWidth() {
		return Math.min(defaultColumnWidth, maxCellWidth);
	}

	public void setDefaultColumnWidth(int defaultColumnWidth) {
		this.defaultColumnWidth = defaultColumnWidth;
	}

	public void setMaxCellWidth(int maxCellWidth) {
		this.maxCellWidth = maxCellWidth;
	}

	public boolean isSortable() {
		return sortable;
	}

	public void setSortable(boolean sortable) {
		this.sortable = sortable;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public MenuPopulator getMenuPopulator() {
		return menuPopulator;
	}

	public void setMenuPopulator(MenuPopulator menuPopulator) {
		this.menuPopulator = menuPopulator;
	}

	public Consumer<DatagridSelection> getSelectionHandler() {
		return selectionHandler;
	}

	public void setSelectionHandler(Consumer<DatagridSelection> selectionHandler) {
		this.selectionHandler = selectionHandler;
	}

	public Consumer<MenuBuilder> getExportMenu() {
		return exportMenu;
	}

	public void setExportMenu(Consumer<MenuBuilder> exportMenu) {
		this.exportMenu = exportMenu;
	}
}
