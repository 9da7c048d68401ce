/*
 * Collects everything a data table is built from: column definitions plus flags, texts, colours
 * and callbacks that the table code reads back through the getters. Every addColumn overload
 * funnels into the eight-argument one, which builds a ColumnDefinition holding this builder and
 * appends it to the columns list. Several accessors share one field. isTree, isHierarchical and
 * isExpandable all read tree, and isShowRowNumbers and isRowHeaderVisible both read
 * showRowNumbers. setSearchable and setShowToolbar both write searchable, and setMultiSelect
 * writes the inverse of singleSelection, so the last of those calls wins.
 */
package com.raldefen.realfire.internal.common.datatable;

import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.filter.model.DatatableFilter;
import com.raldefen.realfire.internal.common.grid.DatagridConfig;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * Settings of a data table: its columns, handlers and options. Setters return this. The name keys
 * the saved layout and state of the table.
 */
public class DataTableBuilder<T> {
	/**
	 * Kept in the order the columns were added; addColumn appends to whatever list setColumns last
	 * stored.
	 */
	private List<ColumnDefinition<T>> columns = new ArrayList<>();
	/**
	 * A blank name means no layout is saved or applied, since TableSettings returns early for a
	 * blank name.
	 */
	private String name;
	private String title;
	private String recordsLabel = "Items";
	private String emptyMessage = "No items";
	private SalesforceConnection connection;
	/**
	 * Of the boolean settings, editable, searchable, sortable, headerVisible, gridFiltersEnabled,
	 * fullRowSelect, savePreferences and showFooter start true; every other one starts false.
	 */
	private boolean editable = true;
	private boolean searchable = true;
	private boolean sortable = true;
	/**
	 * Also written by setMultiSelect, which stores the negation, so setMultiSelect(true) leaves
	 * this false.
	 */
	private boolean singleSelection;
	private boolean checkable;
	private boolean tree;
	private boolean virtual;
	private boolean keepSelection;
	private boolean headerVisible = true;
	private boolean showRowNumbers;
	private boolean gridFiltersEnabled = true;
	private boolean crudStatusEnabled;
	private boolean autoFit;
	private boolean fullRowSelect = true;
	private boolean savePreferences = true;
	/**
	 * Callback, colour and provider fields like this one start null, so readers of their getters
	 * must allow for null.
	 */
	private Consumer<List<T>> openHandler;
	private Consumer<List<T>> selectionHandler;
	private Consumer<MenuBuilder> menuContributor;
	private Consumer<MenuBuilder> copyMenu;
	private Consumer<MenuBuilder> exportOptions;
	private Consumer<String> statusConsumer;
	private Consumer<String> filterListener;
	private Function<T, Boolean> checkStateFunction;
	private BiFunction<T, Boolean, Boolean> checkStateHandler;
	private Consumer<List<T>> checkListener;
	private Function<T, Color> backgroundColor;
	private Function<T, Color> foregroundColor;
	private Color defaultForegroundColor;
	private Function<T, String> tooltipProvider;
	private Function<T, List<String>> rowLabelProvider;
	private ILabelProvider labelProvider;
	private Predicate<T> recordFilter;
	/**
	 * While a provider is set, isChildrenEnabled is false even for a tree table.
	 */
	private TreeProvider<T> treeProvider;
	private Consumer<List<T>> dropHandler;
	private Runnable refreshAction;
	private Consumer<SortCriteria<T>> sortAction;
	private DatagridConfig gridConfig;
	/**
	 * Created empty rather than null, so callers can add filters to the returned list directly.
	 */
	private List<DatatableFilter> filters = new ArrayList<>();
	private boolean showFooter = true;
	private Function<T, String> renderer;
	private Function<T, List<String>> searchKeys;
	/**
	 * Styles and key actions exist from construction, so their getters never return null and
	 * callers configure them in place.
	 */
	private TableStyles styles = new TableStyles();
	private KeyActions keyActions = new KeyActions();
	private Consumer<List<T>> onEntriesChanged;

	/**
	 * Children of a record in a tree table, when the records don't supply their own.
	 */
	public interface TreeProvider<T> {
		List<T> getChildren(T record);

		boolean hasChildren(T record);
	}

	/**
	 * Same as the five-argument overload with no image provider.
	 */
	public ColumnDefinition<T> addColumn(String label, ColumnType type, int width, Function<T, Object> valueGetter) {
		return addColumn(label, type, width, valueGetter, null);
	}

	/**
	 * Passes no text function and no title. For example, a ColumnType.number column ends up with
	 * searchable false.
	 */
	public ColumnDefinition<T> addColumn(String label, ColumnType type, int width, Function<T, Object> valueGetter, Function<T, Image> imageProvider) {
		// Only text columns are searched by default.
		return addColumn(label, type, width, type == ColumnType.text, valueGetter, imageProvider, null, null);
	}

	/**
	 * Every other addColumn overload ends here. The new column keeps a reference to this builder
	 * and is appended at the end of the current list, then returned so the caller can go on
	 * configuring it.
	 */
	public ColumnDefinition<T> addColumn(String label, ColumnType type, int width, boolean searchable, Function<T, Object> valueGetter,
			Function<T, Image> imageProvider, Function<T, String> textFunction, String title) {
		ColumnDefinition<T> column = new ColumnDefinition<>(this, label, type, width, searchable, valueGetter, imageProvider, textFunction, title);
		columns.add(column);
		return column;
	}

	/**
	 * Plain columns are text columns, so they are searchable.
	 */
	public ColumnDefinition<T> addColumn(String label, int width, Function<T, Object> valueGetter) {
		return addColumn(label, ColumnType.text, width, valueGetter);
	}

	/**
	 * A text column with an image provider, searchable like other text columns.
	 */
	public ColumnDefinition<T> addColumn(String label, int width, Function<T, Object> valueGetter, Function<T, Image> imageProvider) {
		return addColumn(label, ColumnType.text, width, valueGetter, imageProvider);
	}

	/**
	 * These typed shortcuts create columns that are not searchable, since only ColumnType.text
	 * turns searching on.
	 */
	public ColumnDefinition<T> addNumericColumn(String label, int width, Function<T, Object> valueGetter) {
		return addColumn(label, ColumnType.number, width, valueGetter);
	}

	/**
	 * Same as addNumericColumn but with ColumnType.datetime.
	 */
	public ColumnDefinition<T> addDateColumn(String label, int width, Function<T, Object> valueGetter) {
		return addColumn(label, ColumnType.datetime, width, valueGetter);
	}

	/**
	 * Same pattern with ColumnType.boolean_.
	 */
	public ColumnDefinition<T> addBooleanColumn(String label, int width, Function<T, Object> valueGetter) {
		return addColumn(label, ColumnType.boolean_, width, valueGetter);
	}

	/**
	 * Returns the stored list itself, so changes made through it change the table's columns.
	 */
	public List<ColumnDefinition<T>> getColumns() {
		return columns;
	}

	/**
	 * Stores the given list without copying; TableSettings uses this to put columns in their saved
	 * order.
	 */
	public DataTableBuilder<T> setColumns(List<ColumnDefinition<T>> columns) {
		this.columns = columns;
		return this;
	}

	/**
	 * Indexes into the current order; an index outside it makes List.get throw
	 * IndexOutOfBoundsException.
	 */
	public ColumnDefinition<T> getColumn(int index) {
		return columns.get(index);
	}

	public String getName() {
		return name;
	}

	/**
	 * Also the key under which TableSettings saves and finds the column layout, so a changed name
	 * no longer finds a layout saved under the old one.
	 */
	public DataTableBuilder<T> setName(String name) {
		this.name = name;
		return this;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * A title set here replaces the name in getExportName.
	 */
	public DataTableBuilder<T> setTitle(String title) {
		this.title = title;
		return this;
	}

	/**
	 * Exports are named after the title, or the name when there is no title.
	 */
	public String getExportName() {
		// With title null and name "accounts" the result is "accounts"; any non-null title is used
		// as it is.
		return title != null ? title : name;
	}

	public String getRecordsLabel() {
		return recordsLabel;
	}

	public DataTableBuilder<T> setRecordsLabel(String recordsLabel) {
		this.recordsLabel = recordsLabel;
		return this;
	}

	public String getEmptyMessage() {
		return emptyMessage;
	}

	public SalesforceConnection getConnection() {
		return connection;
	}

	public DataTableBuilder<T> setConnection(SalesforceConnection connection) {
		this.connection = connection;
		return this;
	}

	public boolean isEditable() {
		return editable;
	}

	/**
	 * Table-wide flag; EditingColumn asks the column's own isEditable, not this flag directly.
	 */
	public DataTableBuilder<T> setEditable(boolean editable) {
		this.editable = editable;
		return this;
	}

	public boolean isSearchable() {
		return searchable;
	}

	/**
	 * Writes the same field as setShowToolbar, so whichever of the two runs last decides.
	 */
	public DataTableBuilder<T> setSearchable(boolean searchable) {
		this.searchable = searchable;
		return this;
	}

	public boolean isSortable() {
		return sortable;
	}

	public DataTableBuilder<T> setSortable(boolean sortable) {
		this.sortable = sortable;
		return this;
	}

	public boolean isSingleSelection() {
		return singleSelection;
	}

	/**
	 * Writes the field setMultiSelect also writes; the later call wins.
	 */
	public DataTableBuilder<T> setSingleSelection(boolean singleSelection) {
		this.singleSelection = singleSelection;
		return this;
	}

	/**
	 * Stores the inverse: setMultiSelect(true) makes isSingleSelection false.
	 */
	public DataTableBuilder<T> setMultiSelect(boolean multiSelect) {
		this.singleSelection = !multiSelect;
		return this;
	}

	public boolean isCheckable() {
		return checkable;
	}

	public DataTableBuilder<T> setCheckable(boolean checkable) {
		this.checkable = checkable;
		return this;
	}

	/**
	 * A tree table shows the children of its records, which can be expanded and collapsed.
	 */
	public boolean isTree() {
		return tree;
	}

	/**
	 * Turns on isTree, isHierarchical and isExpandable together, and isChildrenEnabled as well
	 * when no TreeProvider is set.
	 */
	public DataTableBuilder<T> setTree(boolean tree) {
		this.tree = tree;
		return this;
	}

	/**
	 * Alias of isTree, reading the same field.
	 */
	public boolean isHierarchical() {
		return tree;
	}

	/**
	 * Another alias of isTree.
	 */
	public boolean isExpandable() {
		return tree;
	}

	public boolean isChildrenEnabled() {
		// True only for a tree table without a TreeProvider. Tree true with no provider gives
		// true, tree true with a provider gives false, and tree false always gives false.
		return tree && treeProvider == null;
	}

	public boolean isVirtual() {
		return virtual;
	}

	public boolean isKeepSelection() {
		return keepSelection;
	}

	/**
	 * The filter box is the only bar a table shows above its rows.
	 */
	public DataTableBuilder<T> setShowToolbar(boolean showToolbar) {
		// Overwrites any earlier setSearchable value.
		this.searchable = showToolbar;
		return this;
	}

	public boolean isHeaderVisible() {
		return headerVisible;
	}

	public DataTableBuilder<T> setHeaderVisible(boolean headerVisible) {
		this.headerVisible = headerVisible;
		return this;
	}

	public boolean isShowRowNumbers() {
		return showRowNumbers;
	}

	/**
	 * Also changes isRowHeaderVisible, which reads the same field.
	 */
	public DataTableBuilder<T> setShowRowNumbers(boolean showRowNumbers) {
		this.showRowNumbers = showRowNumbers;
		return this;
	}

	/**
	 * Alias of isShowRowNumbers over the same field.
	 */
	public boolean isRowHeaderVisible() {
		return showRowNumbers;
	}

	public boolean isGridFiltersEnabled() {
		return gridFiltersEnabled;
	}

	public DataTableBuilder<T> setGridFiltersEnabled(boolean gridFiltersEnabled) {
		this.gridFiltersEnabled = gridFiltersEnabled;
		return this;
	}

	public boolean isCrudStatusEnabled() {
		return crudStatusEnabled;
	}

	public boolean isAutoFit() {
		return autoFit;
	}

	public DataTableBuilder<T> setAutoFit(boolean autoFit) {
		this.autoFit = autoFit;
		return this;
	}

	public boolean isFullRowSelect() {
		return fullRowSelect;
	}

	public DataTableBuilder<T> setFullRowSelect(boolean fullRowSelect) {
		this.fullRowSelect = fullRowSelect;
		return this;
	}

	public boolean isSavePreferences() {
		return savePreferences;
	}

	/**
	 * Kept apart from the name; TableSettings itself checks only for a blank name, not this flag.
	 */
	public DataTableBuilder<T> setSavePreferences(boolean savePreferences) {
		this.savePreferences = savePreferences;
		return this;
	}

	public Consumer<List<T>> getOpenHandler() {
		return openHandler;
	}

	public DataTableBuilder<T> setOpenHandler(Consumer<List<T>> openHandler) {
		this.openHandler = openHandler;
		return this;
	}

	public Consumer<List<T>> getSelectionHandler() {
		return selectionHandler;
	}

	public DataTableBuilder<T> setSelectionHandler(Consumer<List<T>> selectionHandler) {
		this.selectionHandler = selectionHandler;
		return this;
	}

	public Consumer<MenuBuilder> getMenuContributor() {
		return menuContributor;
	}

	public DataTableBuilder<T> setMenuContributor(Consumer<MenuBuilder> menuContributor) {
		this.menuContributor = menuContributor;
		return this;
	}

	/**
	 * Adds entries to the Copy menu of the table's context menu.
	 */
	public Consumer<MenuBuilder> getCopyMenu() {
		return copyMenu;
	}

	public DataTableBuilder<T> setCopyMenu(Consumer<MenuBuilder> copyMenu) {
		this.copyMenu = copyMenu;
		return this;
	}

	public Consumer<MenuBuilder> getExportOptions() {
		return exportOptions;
	}

	public Consumer<String> getStatusConsumer() {
		return statusConsumer;
	}

	public DataTableBuilder<T> setStatusConsumer(Consumer<String> statusConsumer) {
		this.statusConsumer = statusConsumer;
		return this;
	}

	/**
	 * Told the filter text when the table's filter is set, so a search box can show it.
	 */
	public Consumer<String> getFilterListener() {
		return filterListener;
	}

	public DataTableBuilder<T> setFilterListener(Consumer<String> filterListener) {
		this.filterListener = filterListener;
		return this;
	}

	public Function<T, Boolean> getCheckStateFunction() {
		return checkStateFunction;
	}

	public DataTableBuilder<T> setCheckStateFunction(Function<T, Boolean> checkStateFunction) {
		this.checkStateFunction = checkStateFunction;
		return this;
	}

	/**
	 * Told of each check or uncheck; answering false undoes it.
	 */
	public BiFunction<T, Boolean, Boolean> getCheckStateHandler() {
		return checkStateHandler;
	}

	public DataTableBuilder<T> setCheckStateHandler(BiFunction<T, Boolean, Boolean> checkStateHandler) {
		this.checkStateHandler = checkStateHandler;
		return this;
	}

	/**
	 * Told the checked records after each check or uncheck.
	 */
	public Consumer<List<T>> getCheckListener() {
		return checkListener;
	}

	/**
	 * Named differently from the other setters, but likewise stores the listener and returns this.
	 */
	public DataTableBuilder<T> onCheckChanged(Consumer<List<T>> checkListener) {
		this.checkListener = checkListener;
		return this;
	}

	public Function<T, Color> getBackgroundColor() {
		return backgroundColor;
	}

	public DataTableBuilder<T> setBackgroundColor(Function<T, Color> backgroundColor) {
		this.backgroundColor = backgroundColor;
		return this;
	}

	public Function<T, Color> getForegroundColor() {
		return foregroundColor;
	}

	public Color getDefaultForegroundColor() {
		return defaultForegroundColor;
	}

	public Function<T, String> getTooltipProvider() {
		return tooltipProvider;
	}

	public DataTableBuilder<T> setTooltipProvider(Function<T, String> tooltipProvider) {
		this.tooltipProvider = tooltipProvider;
		return this;
	}

	public Function<T, List<String>> getRowLabelProvider() {
		return rowLabelProvider;
	}

	/**
	 * Style labels of a row, e.g. REALFIRE_ERROR_ROW.
	 */
	public DataTableBuilder<T> setRowLabelProvider(Function<T, List<String>> rowLabelProvider) {
		this.rowLabelProvider = rowLabelProvider;
		return this;
	}

	public ILabelProvider getLabelProvider() {
		return labelProvider;
	}

	public Predicate<T> getRecordFilter() {
		return recordFilter;
	}

	public DataTableBuilder<T> setRecordFilter(Predicate<T> recordFilter) {
		this.recordFilter = recordFilter;
		return this;
	}

	public TreeProvider<T> getTreeProvider() {
		return treeProvider;
	}

	public Consumer<List<T>> getDropHandler() {
		return dropHandler;
	}

	public Runnable getRefreshAction() {
		return refreshAction;
	}

	/**
	 * Sorts the records when a column header is clicked; a ColumnSortConsumer when not set.
	 */
	public Consumer<SortCriteria<T>> getSortAction() {
		return sortAction;
	}

	public DatagridConfig getGridConfig() {
		return gridConfig;
	}

	public List<DatatableFilter> getFilters() {
		return filters;
	}

	public boolean isShowFooter() {
		return showFooter;
	}

	public DataTableBuilder<T> setShowFooter(boolean showFooter) {
		this.showFooter = showFooter;
		return this;
	}

	/**
	 * Gives the style label of a row, one of the styles' labels, or null for none.
	 */
	public Function<T, String> getRenderer() {
		return renderer;
	}

	/**
	 * The returned label picks a colour from getStyles. With a style added as ("ERR", "#ff0000"),
	 * a renderer returning "ERR" gives that row that colour.
	 */
	public DataTableBuilder<T> setRenderer(Function<T, String> renderer) {
		this.renderer = renderer;
		return this;
	}

	/**
	 * Texts the filter matches besides the column values.
	 */
	public Function<T, List<String>> getSearchKeys() {
		return searchKeys;
	}

	public DataTableBuilder<T> setSearchKeys(Function<T, List<String>> searchKeys) {
		this.searchKeys = searchKeys;
		return this;
	}

	public TableStyles getStyles() {
		return styles;
	}

	public KeyActions getKeyActions() {
		return keyActions;
	}

	/**
	 * Called with all records after a cell edit changed one.
	 */
	public Consumer<List<T>> getOnEntriesChanged() {
		return onEntriesChanged;
	}

	public DataTableBuilder<T> setOnEntriesChanged(Consumer<List<T>> onEntriesChanged) {
		this.onEntriesChanged = onEntriesChanged;
		return this;
	}
}
