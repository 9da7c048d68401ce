/*
 * Holds the settings a TreePanel reads when it builds and wires its viewer: style flags, optional
 * content and label providers, and callbacks for menus, activation and selection. Setters return
 * the same instance, so options can be chained before the panel is constructed.
 */
package com.raldefen.realfire.internal.common.tree;

import com.raldefen.realfire.internal.common.FilterOptions;
import com.raldefen.realfire.internal.common.MenuBuilder;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;

public class TreeOptions<T> extends FilterOptions {

	/**
	 * When false, TreePanel adds SWT.MULTI so several rows can be selected at once.
	 */
	private boolean singleSelect;
	/**
	 * TreePanel adds SWT.VIRTUAL to the style for this, but then throws
	 * UnsupportedOperationException while configuring the viewer.
	 */
	private boolean virtual;
	/**
	 * This takes precedence over customViewer: the panel uses a CheckboxTreeViewer and treats
	 * checked elements, not highlighted rows, as the selection.
	 */
	private boolean checkable;
	private boolean customViewer;
	private boolean headerVisible;
	/**
	 * Called each time the context menu opens, with a MenuBuilder over the freshly emptied menu.
	 */
	private Consumer<MenuBuilder> menuAction;
	/**
	 * Receives the selected items on the mouse event that Utils.createMouseAdapter reacts to, but
	 * only when at least one item is selected.
	 */
	private Consumer<List<T>> activateAction;
	/**
	 * When null, TreePanel falls back to its own TreeContentProvider, and labelProvider likewise
	 * falls back to TreeLabelProvider.
	 */
	private ITreeContentProvider contentProvider;
	private ILabelProvider labelProvider;
	private Function<T, String> textProvider;
	private Function<T, String> tooltipFunction;
	private Consumer<List<T>> selectionAction;
	/**
	 * TreePanel uses this to name the table in context-menu error messages.
	 */
	private String tableName;

	public boolean isSingleSelect() {
		return singleSelect;
	}

	public boolean isVirtual() {
		return virtual;
	}

	public boolean isCheckable() {
		return checkable;
	}

	public TreeOptions<T> setCheckable(boolean checkable) {
		this.checkable = checkable;
		return this;
	}

	public boolean isCustomViewer() {
		return customViewer;
	}

	public TreeOptions<T> setCustomViewer(boolean customViewer) {
		this.customViewer = customViewer;
		return this;
	}

	public boolean isHeaderVisible() {
		return headerVisible;
	}

	public Consumer<MenuBuilder> getMenuAction() {
		return menuAction;
	}

	public TreeOptions<T> setMenuAction(Consumer<MenuBuilder> menuAction) {
		this.menuAction = menuAction;
		return this;
	}

	public Consumer<List<T>> getActivateAction() {
		return activateAction;
	}

	public TreeOptions<T> setActivateAction(Consumer<List<T>> activateAction) {
		this.activateAction = activateAction;
		return this;
	}

	public ITreeContentProvider getContentProvider() {
		return contentProvider;
	}

	public TreeOptions<T> setContentProvider(ITreeContentProvider contentProvider) {
		this.contentProvider = contentProvider;
		return this;
	}

	public Consumer<List<T>> getSelectionAction() {
		return selectionAction;
	}

	public TreeOptions<T> setSelectionAction(Consumer<List<T>> selectionAction) {
		this.selectionAction = selectionAction;
		return this;
	}

	public String getTableName() {
		return tableName;
	}

	public ILabelProvider getLabelProvider() {
		return labelProvider;
	}

	public TreeOptions<T> setLabelProvider(ILabelProvider labelProvider) {
		this.labelProvider = labelProvider;
		return this;
	}

	public Function<T, String> getTextProvider() {
		return textProvider;
	}

	public TreeOptions<T> setTextProvider(Function<T, String> textProvider) {
		this.textProvider = textProvider;
		return this;
	}

	public Function<T, String> getTooltipFunction() {
		return tooltipFunction;
	}

	public TreeOptions<T> setTooltipFunction(Function<T, String> tooltipFunction) {
		this.tooltipFunction = tooltipFunction;
		return this;
	}

}
