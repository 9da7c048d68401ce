/*
 * Describes one data-table column as a bag of options. The constructor fixes the label, type,
 * width, searchability, value getter, image, text function and title, and it takes the alignment
 * from the type. Fluent setters add optional functions for colors, filtering, sorting, export,
 * tooltips, error and style labels, editing and proposal items. Most optional functions start as
 * null, so code that reads a definition must check before applying them. The items list starts
 * empty and sortable starts true.
 */
package com.raldefen.realfire.internal.common.datatable;

import com.raldefen.realfire.internal.common.CellValueSetter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * One column of a data table: its label, type and width, and the functions that read, show, edit
 * and style a record's value. Setters return this.
 */
public class ColumnDefinition<T> {
	/**
	 * The builder this column belongs to, returned by getTable.
	 */
	private DataTableBuilder<T> table;
	private String label;
	private ColumnType type;
	private int width;
	private boolean searchable;
	private Function<T, Object> valueGetter;
	private Function<T, Image> imageProvider;
	private Function<T, String> textFunction;
	private String title;
	/**
	 * Starts from the type, so number and int_ align right and boolean_ aligns center, until
	 * setAlignment overrides it.
	 */
	private LabelAlignment alignment;
	private boolean editable;
	private boolean trackUpdates;
	private String nullText;
	private Function<T, Color> backgroundColor;
	private Function<T, Color> foregroundColor;
	/**
	 * The filter, sort and export functions stay null until set. ColumnSortConsumer uses the sort
	 * function when one is set and otherwise falls back to the value getter.
	 */
	private Function<T, Object> filterValueProvider;
	private Function<T, Object> sortValueProvider;
	private Function<T, Object> exportValueGetter;
	private Function<T, String> tooltipProvider;
	/**
	 * This field is set through setStyler, not through a setter named after it.
	 */
	private Function<T, List<String>> errorProvider;
	private Function<T, List<String>> labelProvider;
	private Function<T, Boolean> updatedProvider;
	private CellValueSetter<T, Object> valueSetter;
	private Function<T, Object> editorValueGetter;
	/**
	 * Starts as an empty list. setItems stores the caller's list as it is, even null.
	 */
	private List<String> items = new ArrayList<>();
	private Function<T, List<String>> itemsProvider;
	private EditingColumn<T> editingSupport;
	/**
	 * True by default, so a column is sortable unless setSortable(false) is called.
	 */
	private boolean sortable = true;
	/**
	 * Whether an edited value must be one of the items; else any text may be typed.
	 */
	private boolean strictProposals;

	public ColumnDefinition(DataTableBuilder<T> table, String label, ColumnType type, int width, boolean searchable,
			Function<T, Object> valueGetter, Function<T, Image> imageProvider, Function<T, String> textFunction, String title) {
		this.table = table;
		this.label = label;
		this.type = type;
		this.width = width;
		this.searchable = searchable;
		this.valueGetter = valueGetter;
		this.imageProvider = imageProvider;
		this.textFunction = textFunction;
		this.title = title;
		// The alignment is copied from the type, so a null type makes this constructor throw
		// NullPointerException.
		this.alignment = type.getAlignment();
	}

	public DataTableBuilder<T> getTable() {
		return table;
	}

	public String getUILabel() {
		return label;
	}

	/**
	 * The name under which a record reports the field as updated: the title when set, else the label.
	 */
	public String getFieldName() {
		// With the title Amount (EUR) and the label Amount, this gives Amount (EUR). With no
		// title, it gives Amount.
		return title != null ? title : label;
	}

	public ColumnType getType() {
		return type;
	}

	public boolean isBoolean() {
		// Only the type is compared, so a boolean column is recognized whatever its alignment or
		// edit flag.
		return type == ColumnType.boolean_;
	}

	public int getWidth() {
		return width;
	}

	public ColumnDefinition<T> setWidth(int width) {
		this.width = width;
		return this;
	}

	public boolean isSearchable() {
		return searchable;
	}

	public Function<T, Object> getValueGetter() {
		return valueGetter;
	}

	public Function<T, Image> getImageProvider() {
		return imageProvider;
	}

	public ColumnDefinition<T> setImageProvider(Function<T, Image> imageProvider) {
		this.imageProvider = imageProvider;
		return this;
	}

	public Function<T, String> getTextFunction() {
		return textFunction;
	}

	public LabelAlignment getAlignment() {
		return alignment;
	}

	public ColumnDefinition<T> setAlignment(LabelAlignment alignment) {
		this.alignment = alignment;
		return this;
	}

	public boolean isEditable() {
		return editable;
	}

	public ColumnDefinition<T> setEditable(boolean editable) {
		this.editable = editable;
		return this;
	}

	public boolean isTrackUpdates() {
		return trackUpdates;
	}

	public ColumnDefinition<T> setTrackUpdates(boolean trackUpdates) {
		this.trackUpdates = trackUpdates;
		return this;
	}

	public String getNullText() {
		return nullText;
	}

	public Function<T, Color> getBackgroundColor() {
		return backgroundColor;
	}

	public ColumnDefinition<T> setBackgroundColor(Function<T, Color> backgroundColor) {
		this.backgroundColor = backgroundColor;
		return this;
	}

	public Function<T, Color> getForegroundColor() {
		return foregroundColor;
	}

	public Function<T, Object> getFilterValueProvider() {
		return filterValueProvider;
	}

	public ColumnDefinition<T> setFilterValueProvider(Function<T, Object> filterValueProvider) {
		this.filterValueProvider = filterValueProvider;
		return this;
	}

	public Function<T, Object> getSortValueProvider() {
		return sortValueProvider;
	}

	public ColumnDefinition<T> setSortValueProvider(Function<T, Object> sortValueProvider) {
		this.sortValueProvider = sortValueProvider;
		return this;
	}

	public Function<T, Object> getExportValueGetter() {
		return exportValueGetter;
	}

	public ColumnDefinition<T> setExportValueGetter(Function<T, Object> exportValueGetter) {
		this.exportValueGetter = exportValueGetter;
		return this;
	}

	public Function<T, String> getTooltipProvider() {
		return tooltipProvider;
	}

	public ColumnDefinition<T> setTooltipProvider(Function<T, String> tooltipProvider) {
		this.tooltipProvider = tooltipProvider;
		return this;
	}

	public Function<T, List<String>> getErrorProvider() {
		return errorProvider;
	}

	/**
	 * Cells whose row gives errors are styled as errors.
	 */
	public ColumnDefinition<T> setStyler(Function<T, List<String>> errorProvider) {
		this.errorProvider = errorProvider;
		return this;
	}

	public Function<T, List<String>> getLabelProvider() {
		return labelProvider;
	}

	public Function<T, Boolean> getUpdatedProvider() {
		return updatedProvider;
	}

	public CellValueSetter<T, Object> getValueSetter() {
		return valueSetter;
	}

	public ColumnDefinition<T> setValueSetter(CellValueSetter<T, Object> valueSetter) {
		this.valueSetter = valueSetter;
		return this;
	}

	/**
	 * Editors write through the value setter.
	 */
	public CellValueSetter<T, Object> getEditorValueSetter() {
		// Returns the same object as getValueSetter, so setValueSetter changes what editors write
		// through as well.
		return valueSetter;
	}

	public Function<T, Object> getEditorValueGetter() {
		return editorValueGetter;
	}

	public ColumnDefinition<T> setEditorValueGetter(Function<T, Object> editorValueGetter) {
		this.editorValueGetter = editorValueGetter;
		return this;
	}

	public List<String> getItems() {
		return items;
	}

	public ColumnDefinition<T> setItems(List<String> items) {
		// The list is stored as given, with no copy, so later changes by the caller show in this
		// column.
		this.items = items;
		return this;
	}

	public Function<T, List<String>> getItemsProvider() {
		return itemsProvider;
	}

	public EditingColumn<T> getEditingSupport() {
		return editingSupport;
	}

	public ColumnDefinition<T> setEditingSupport(EditingColumn<T> editingSupport) {
		this.editingSupport = editingSupport;
		return this;
	}

	public ColumnDefinition<T> setLabelProvider(Function<T, List<String>> labelProvider) {
		this.labelProvider = labelProvider;
		return this;
	}

	public ColumnDefinition<T> setItemsProvider(Function<T, List<String>> itemsProvider) {
		this.itemsProvider = itemsProvider;
		return this;
	}

	public boolean isSortable() {
		return sortable;
	}

	public ColumnDefinition<T> setSortable(boolean sortable) {
		this.sortable = sortable;
		return this;
	}

	public boolean isStrictProposals() {
		return strictProposals;
	}

	public ColumnDefinition<T> setStrictProposals(boolean strictProposals) {
		// False by default, so typed text that is not among the items is accepted.
		this.strictProposals = strictProposals;
		return this;
	}
}
