/*
 * Collects the settings for a data table through chained setters: the rows, the preselected rows,
 * how each row is labelled and imaged, the search and selection flags, and the callbacks. Columns
 * are not kept in this class. The addColumn methods append them to an internal DataTableBuilder
 * table model, which getTableModel hands out. Each setter returns the builder, so configuration
 * reads as one chain. The setters store the lists they are given as references, so those lists
 * stay shared with the caller.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.realfire.internal.common.datatable.ColumnDefinition;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.ui.ImageProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.swt.graphics.Image;

public class DatatableBuilder<T> {

	
	/**
	 * Default row label: an empty string for null, the UI label for items that implement
	 * UILabelProvider, and toString otherwise. For example, a UILabelProvider item whose
	 * getUILabel returns "Orders" is shown as "Orders".
	 */
	public final	Function<T, String>		labelFunction = i -> i == null ? "" : (i instanceof UILabelProvider) ? ((UILabelProvider)i).getUILabel() : i.toString();
	/**
	 * Default row image, asked of ImageProvider once for each item.
	 */
	public final	Function<T, Image> 		imageFunction = i -> ImageProvider.getObjectImage(i);
	
	
	
	private List<T>							items = new ArrayList<>();
	private List<T>							selectedItems = new ArrayList<>();
	/**
	 * Starts as the default label function and is replaced only by setTextFunction.
	 */
	private Function<T, String> 			textFunction = labelFunction;
	private Function<T, String> 			customTextFunction;
	private boolean 						searchable = true;
	private boolean 						multiSelect;
	private DataTableBuilder<T> 			tableModel = new DataTableBuilder<>();
	private Function<T, Image> 				imageProvider = imageFunction;
	
	private Runnable 						callback;
	private int 							defaultIndex = -1;
	private boolean 						filterEnabled = false;
	private String 							searchLabel = "Search Items";
	private Consumer<Toolbar> 				onSelection;
	

	public DatatableBuilder() {
		
	}
	
	public List<T> getItems() {
		return items;
	}
	
	public DatatableBuilder<T>  setItems(List<T> items) {
		this.items = items;
		return this;
	}

	public List<T> getSelectedItems() {
		return selectedItems;
	}

	public DatatableBuilder<T>  setSelectedItems(List<T> selectedItems) {
		this.selectedItems = selectedItems;
		return this;
	}

	public Function<T, String> getTextFunction() {
		return textFunction;
	}

	public DatatableBuilder<T>  setTextFunction(Function<T, String> textFunction) {
		this.textFunction = textFunction;
		return this;
	}

	public Function<T, String> getEffectiveTextFunction() {
		// Chooses between the custom and the plain text function through Dtils.firstNotNull, with
		// the custom one listed first.
		return Dtils.firstNotNull(customTextFunction, textFunction);
	}

	
	public boolean isSearchable() {
		return searchable;
	}

	public DatatableBuilder<T>  setSearchable(boolean searchable) {
		this.searchable = searchable;
		return this;
	}


	public boolean isMultiSelect() {
		return multiSelect;
	}

	public DatatableBuilder<T>  setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
		return this;
	}
	
	public ColumnDefinition<T> addColumn(String label, ColumnType type, int size, Function<T, Object> valueFunction){
		// Shortcut with no image function, text function or title. The column is filterable
		// exactly when its type is ColumnType.text, so a text column gets filtering and every
		// other type does not.
		return addColumnFull(label, type, size, type == ColumnType.text, valueFunction, null, null, null);
	}
	
	public ColumnDefinition<T> addColumn(String label, ColumnType type, int size, Function<T, Object> valueFunction, Function<T, Image> imageFunction){
		// Same as the shortcut above, but with a per-row image function for the column.
		return addColumnFull(label, type, size, type == ColumnType.text, valueFunction, imageFunction, null, null);
	}
	
	public ColumnDefinition<T> addColumnFull(String label, ColumnType type, int size, boolean filterable, Function<T, Object> valueFunction, 
			Function<T, Image> imageFunction, Function<T, String> textFunction, String title){
		
		// The column receives the table model as its owner, which ties it to this builder's model.
		ColumnDefinition<T> columnDefinition = new ColumnDefinition<>(this.tableModel, label, type, size, filterable, valueFunction, imageFunction, textFunction, title);
		
		// Appending here is what registers the column, and columns keep the order of the calls.
		// The returned definition is the same object held by the model, so later changes to it
		// show in the model.
		this.tableModel.getColumns().add(columnDefinition);
		
		return columnDefinition;
	}

	public DataTableBuilder<T>  getTableModel() {
		return tableModel;
	}

	public Function<T, Image> getImageFunction() {
		return imageProvider;
	}

	/**
	 * Replaces the row image provider. The public imageFunction field keeps the default and is
	 * left unchanged.
	 */
	public DatatableBuilder<T> setImageFunction(Function<T, Image> imageProvider) {
		this.imageProvider = imageProvider;
		return this;
	}

	
	public Runnable getCallback() {
		return callback;
	}
	
	public DatatableBuilder<T> setCallback(Runnable callback) {
		this.callback = callback;
		return this;
	}

	
	public int getDefaultIndex() {
		return defaultIndex;
	}
	
	public DatatableBuilder<T> setFilterEnabled(boolean filter) {
		this.filterEnabled = filter;
		return this;
	}
	
	public String getSearchLabel() {
		return searchLabel;
	}

	public DatatableBuilder<T> setSearchLabel(String label){
		this.searchLabel = label;
		return this;
	}

	public Consumer<Toolbar> getOnSelection() {
		return onSelection;
	}

	/**
	 * Only stored here, for the table to call with a Toolbar; this class never invokes it itself.
	 */
	public DatatableBuilder<T> setOnSelection(Consumer<Toolbar> onSelection) {
		this.onSelection = onSelection;
		return this;
	}


}
