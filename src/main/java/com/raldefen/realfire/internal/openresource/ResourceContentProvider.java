package com.raldefen.realfire.internal.openresource;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Content of the open resource results: the view's list of items, flat.
 */
class ResourceContentProvider implements ITreeContentProvider {

	/** The view sets the items as the viewer's input, so nothing of it is kept here. */
	public ResourceContentProvider(OpenResourceView view) {
	}

	@Override
	public Object[] getElements(Object inputElement) {
		return inputElement instanceof List ? ((List<?>) inputElement).toArray() : new Object[0];
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return false;
	}
}
