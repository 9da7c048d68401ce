package com.raldefen.realfire.internal.ui;

import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.common.MenuBuilder;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * The items every tree menu ends with: the caller's own items first, then copy, expand and
 * collapse of the clicked node.
 */
class TreeViewerMenuHelper {

	void addViewerMenus(MenuBuilder menu, TreeViewer viewer, Object first, List<Object> selection,
			Consumer<MenuBuilder> callerItems) {
		menu.addSeparator();
		if (callerItems != null) {
			callerItems.accept(menu);
		}
		if (!selection.isEmpty()) {
			menu.addItem("Copy", () -> ActionsManager.INSTANCE.copySelectionText(viewer));
		}
		if (first != null) {
			menu.addItem("Expand All", () -> viewer.expandToLevel(first, AbstractTreeViewer.ALL_LEVELS));
			menu.addItem("Collapse All", () -> viewer.collapseToLevel(first, AbstractTreeViewer.ALL_LEVELS));
		}
	}
}
