/*
 * Lazily fills a virtual tree from a flat list. The viewer asks for the child count, then for each
 * row index as it comes into view, and rows never have children.
 */
package com.raldefen.realfire.internal.common.datatable;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ILazyTreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content of a virtual table: rows are handed to the tree only as they come into view.
 */
class VirtualContentProvider<T> implements ILazyTreeContentProvider {
	private final TreeViewer viewer;
	private List<?> records = new ArrayList<>();

	VirtualContentProvider(DataTableBuilder<T> config, TreeViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Any non-list input is treated as an empty table.
		records = newInput instanceof List ? (List<?>) newInput : new ArrayList<>();
	}

	@Override
	public void updateElement(Object parent, int index) {
		// An index at or beyond the end is ignored; with 3 records, index 3 replaces nothing.
		if(index < records.size())
			viewer.replace(parent, index, records.get(index));
	}

	@Override
	public void updateChildCount(Object element, int currentChildCount) {
		// Only the viewer's input, compared by identity, gets the record count; every row reports
		// 0 children.
		viewer.setChildCount(element, element == viewer.getInput() ? records.size() : 0);
	}

	@Override
	public Object getParent(Object element) {
		return null;
	}
}
