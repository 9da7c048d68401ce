/*
 * Feeds a tree viewer. The input is a list of top-level records, and children are fetched from the
 * model on demand; parents aren't tracked.
 */
package com.raldefen.realfire.internal.common.datatable;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * The input is the list of filtered records; children come from the model.
 */
class DatatableContentProvider<T> implements ITreeContentProvider {
	private final DatatableModel<T> model;

	DatatableContentProvider(DataTableBuilder<T> config, DatatableModel<T> model) {
		this.model = model;
	}

	@Override
	public Object[] getElements(Object input) {
		// The input must be a List; its elements are copied into a new array.
		return ((List<?>) input).toArray();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object[] getChildren(Object parent) {
		List<T> children = model.getChildren2((T) parent);
		// A null child list becomes an empty array, so the viewer always gets an array back.
		return children == null ? new Object[0] : children.toArray();
	}

	@Override
	public Object getParent(Object element) {
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return model.hasChildren(element);
	}
}
