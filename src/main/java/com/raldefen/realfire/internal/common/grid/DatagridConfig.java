/*
 * Holds the settings that describe one data grid: providers for cell text, row data, alignment,
 * menus, sorting and cell styles, a connection, sizes, feature flags, listeners, and maps from
 * labels to icons. Setters store what they are given without checks or copies, and getters return
 * the same references, so listeners, providers and the maps are shared with every reader. Beyond
 * the field defaults, only the constructor fills in values, presetting the icon labels;
 * setSelection is the only setter that builds an object, a selection handler given this config.
 */
package com.raldefen.realfire.internal.common.grid;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.nebula.widgets.nattable.config.IEditableRule;
import org.eclipse.nebula.widgets.nattable.painter.cell.ICellPainter;

import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

/**
 * Grid settings with chainable setters that return this. The collections start empty except
 * labels, which the constructor fills.
 */
public class DatagridConfig {
	/**
	 * Every object field without an initialiser starts null, and nothing here checks it, so code
	 * reading these getters must handle null until the matching setter runs.
	 */
	private SalesforceConnection connection;
	private GridDataProvider textProvider;
	private RowDataProvider rowDataProvider;
	private AlignmentProvider alignmentProvider;
	private MenuPopulator menuPopulator;
	private SortModel sortModel;
	private CellConfigurer cellStyleProvider;
	/**
	 * Starts true, unlike editable and sortable, which start false.
	 */
	private boolean enabled = true;
	/**
	 * Shown in place of null cell values unless it is replaced.
	 */
	private String nullDisplay = "<null>";
	/**
	 * There is no setter for this field, so every grid reads 200.
	 */
	private int defaultColumnWidth = 200;
	/**
	 * Row and header heights default to 22 and 25; their setters pass any int through unchanged,
	 * zero or negative included.
	 */
	private int rowHeight = 22;
	private int headerHeight = 25;
	private boolean rowHeaderVisible = true;
	/**
	 * Written both by setSelectionListener and by setSelection, so whichever of the two runs last
	 * decides the listener.
	 */
	private Consumer<DatagridSelection> selectionListener;
	private Runnable refreshAction;
	/**
	 * Keys are label names and values are icon path strings; HashMap keeps no order, so iterating
	 * it does not follow the order the labels were added.
	 */
	private Map<String, String> labels = new HashMap<>();
	private Map<String, String> headerLabels = new HashMap<>();
	/**
	 * Replaced outright by setCellPainters, so a map fetched earlier through getCellPainters stops
	 * being this config's map after that call.
	 */
	private Map<String, ICellPainter> cellPainters = new HashMap<>();
	/**
	 * Sorting is off by default, while filtering and reordering are on.
	 */
	private boolean sortable = false;
	/**
	 * Kept apart from selectionListener; setting one never touches the other.
	 */
	private Consumer<DatagridSelection> changeListener;
	/**
	 * Editing is off by default, although editableRule defaults to always editable.
	 */
	private boolean editable;
	/**
	 * Stored independently of editable; setEditable and setEditableRule never change each other's
	 * field.
	 */
	private IEditableRule editableRule = IEditableRule.ALWAYS_EDITABLE;
	private boolean filterable = true;
	private boolean reorderable = true;
	/**
	 * Null means no title; the explicit null matches the default the other object fields get
	 * implicitly.
	 */
	private String title = null;
	/**
	 * Context and header menu builders are separate slots; setting one leaves the other null
	 * unless it is set too.
	 */
	private Consumer<MenuBuilder> contextMenuBuilder;
	private Consumer<MenuBuilder> headerMenuBuilder;

	/**
	 * Presets a mapping from label to icon. The BOOLEAN_TRUE entry holds two paths separated by
	 * ';'. Later addLabel calls with the same label replace these.
	 */
	public DatagridConfig() {
		addLabel("REALFIRE_BOOLEAN_TRUE", "icons2/checkmark.png;icons2/checkmark_dark.png");
		addLabel("REALFIRE_BOOLEAN_FALSE", "");
		addLabel("REALFIRE_INACTIVE", "status_success_disabled2.png");
		addLabel("REALFIRE_ACTIVE", "icons2/idle.png");
		addLabel("REALFIRE_UNASSIGNED", "access_none4.png");
		// ASSIGNED shares the ACTIVE icon path and ASSIGNED_DISABLED shares the INACTIVE one, so
		// each pair maps to identical values.
		addLabel("REALFIRE_ASSIGNED", "icons2/idle.png");
		addLabel("REALFIRE_ASSIGNED_DISABLED", "status_success_disabled2.png");

		// ACCESS_NONE reuses the same icon path as REALFIRE_UNASSIGNED.
		addLabel("ACCESS_NONE", "access_none4.png");
		addLabel("ACCESS_READ", "access_read.png");
		addLabel("ACCESS_WRITE", "access_update.png");
		addLabel("ACCESS_WRITE_REQUIRED", "access_edit_required.png");
	}

	public GridDataProvider getTextProvider() {
		return textProvider;
	}

	public DatagridConfig setTextProvider(GridDataProvider textProvider) {
		this.textProvider = textProvider;
		return this;
	}

	public RowDataProvider getRowDataProvider() {
		return rowDataProvider;
	}

	/**
	 * Installs a DatagridSelectionHandler as the selection listener. This replaces any listener
	 * set earlier, and a later setSelectionListener replaces it in turn.
	 */
	public DatagridConfig setSelection(List<String> selectionProviders, List<Integer> selectedRows) {
		// Passes this config instance, not a copy, to the handler, so the handler holds a
		// reference to the very config whose listener it becomes.
		setSelectionListener(new DatagridSelectionHandler(this, selectionProviders, selectedRows));
		return this;
	}

	public DatagridConfig setRowDataProvider(RowDataProvider rowDataProvider) {
		this.rowDataProvider = rowDataProvider;
		return this;
	}

	public AlignmentProvider getAlignmentProvider() {
		return alignmentProvider;
	}

	public DatagridConfig setAlignmentProvider(AlignmentProvider alignmentProvider) {
		this.alignmentProvider = alignmentProvider;
		return this;
	}

	public MenuPopulator getMenuPopulator() {
		return menuPopulator;
	}

	public DatagridConfig setMenuPopulator(MenuPopulator menuPopulator) {
		this.menuPopulator = menuPopulator;
		return this;
	}

	public SortModel getSortModel() {
		return sortModel;
	}

	public DatagridConfig setSortModel(SortModel sortModel) {
		this.sortModel = sortModel;
		return this;
	}

	public CellConfigurer getCellStyleProvider() {
		return cellStyleProvider;
	}

	public DatagridConfig setCellStyleProvider(CellConfigurer cellStyleProvider) {
		this.cellStyleProvider = cellStyleProvider;
		return this;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public DatagridConfig setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	public String getNullDisplay() {
		return nullDisplay;
	}

	public DatagridConfig setNullDisplay(String nullDisplay) {
		this.nullDisplay = nullDisplay;
		return this;
	}

	public int getDefaultColumnWidth() {
		return defaultColumnWidth;
	}

	public boolean isRowHeaderVisible() {
		return rowHeaderVisible;
	}

	public DatagridConfig setRowHeaderVisible(boolean rowHeaderVisible) {
		this.rowHeaderVisible = rowHeaderVisible;
		return this;
	}

	public Consumer<DatagridSelection> getSelectionListener() {
		return selectionListener;
	}

	public DatagridConfig setSelectionListener(Consumer<DatagridSelection> selectionListener) {
		this.selectionListener = selectionListener;
		return this;
	}

	public Runnable getRefreshAction() {
		return refreshAction;
	}

	public DatagridConfig setRefreshAction(Runnable refreshAction) {
		this.refreshAction = refreshAction;
		return this;
	}

	/**
	 * Puts into the map, so a repeated label replaces its earlier icon.
	 */
	public DatagridConfig addLabel(String label, String icon) {
		labels.put(label, icon);
		return this;
	}

	public DatagridConfig addHeaderLabel(String label, String icon) {
		// Reaches the map through getHeaderLabels; since headerLabels has no setter, the map is
		// never null here.
		getHeaderLabels().put(label, icon);
		return this;
	}

	/**
	 * Returns the live map, so callers' changes affect this config.
	 */
	public Map<String, String> getLabels() {
		return labels;
	}

	public int getHeaderHeight() {
		return headerHeight;
	}

	public DatagridConfig setHeaderHeight(int headerHeight) {
		this.headerHeight = headerHeight;
		return this;
	}

	public int getRowHeight() {
		return rowHeight;
	}

	public DatagridConfig setRowHeight(int rowHeight) {
		this.rowHeight = rowHeight;
		return this;
	}

	public boolean isSortable() {
		return sortable;
	}

	public DatagridConfig setSortable(boolean sortable) {
		this.sortable = sortable;
		return this;
	}

	public Map<String, ICellPainter> getCellPainters() {
		return cellPainters;
	}

	/**
	 * Stores the given map itself. Passing null makes getCellPainters return null.
	 */
	public DatagridConfig setCellPainters(Map<String, ICellPainter> cellPainters) {
		this.cellPainters = cellPainters;
		return this;
	}

	public Consumer<DatagridSelection> getChangeListener() {
		return changeListener;
	}

	public DatagridConfig setChangeListener(Consumer<DatagridSelection> changeListener) {
		this.changeListener = changeListener;
		return this;
	}

	public boolean isEditable() {
		return editable;
	}

	/**
	 * Turning editing on leaves editableRule as set; with the default ALWAYS_EDITABLE rule, the
	 * rule itself permits every cell.
	 */
	public DatagridConfig setEditable(boolean editable) {
		this.editable = editable;
		return this;
	}

	public IEditableRule getEditableRule() {
		return editableRule;
	}

	/**
	 * Accepts null as given; getEditableRule then returns null rather than the default.
	 */
	public DatagridConfig setEditableRule(IEditableRule editableRule) {
		this.editableRule = editableRule;
		return this;
	}

	/**
	 * Returns the live map that addHeaderLabel writes into.
	 */
	public Map<String, String> getHeaderLabels() {
		return headerLabels;
	}

	public SalesforceConnection getConnection() {
		return connection;
	}

	public DatagridConfig setConnection(SalesforceConnection connection) {
		this.connection = connection;
		return this;
	}

	public boolean isFilterable() {
		return filterable;
	}

	public DatagridConfig setFilterable(boolean filterable) {
		this.filterable = filterable;
		return this;
	}

	public boolean isReorderable() {
		return reorderable;
	}

	public DatagridConfig setReorderable(boolean reorderable) {
		this.reorderable = reorderable;
		return this;
	}

	public String getTitle() {
		return title;
	}

	public DatagridConfig setTitle(String title) {
		this.title = title;
		return this;
	}

	public Consumer<MenuBuilder> getContextMenuBuilder() {
		return contextMenuBuilder;
	}

	public DatagridConfig setContextMenuBuilder(Consumer<MenuBuilder> contextMenuBuilder) {
		this.contextMenuBuilder = contextMenuBuilder;
		return this;
	}

	public Consumer<MenuBuilder> getHeaderMenuBuilder() {
		return headerMenuBuilder;
	}

	/**
	 * Returns this like every setter here, so a chain of calls can end on any of them.
	 */
	public DatagridConfig setHeaderMenuBuilder(Consumer<MenuBuilder> headerMenuBuilder) {
		this.headerMenuBuilder = headerMenuBuilder;
		return this;
	}
}
