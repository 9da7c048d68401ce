/*
 * Feeds a JFace tree viewer. getElements turns the input into roots, getChildren asks
 * ChildrenProvider elements for their children, and hasChildren reuses getChildren. Parents are
 * not tracked.
 */
package com.raldefen.realfire.internal.common.tree;

import com.raldefen.common.core.model.ChildrenProvider;

import java.util.Collection;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * The input is a collection or an array of roots; elements that are ChildrenProviders give their
 * children, others are leaves.
 */
class TreeContentProvider implements ITreeContentProvider {

	final TreePanel<?> owner;

	TreeContentProvider(TreePanel<?> owner) {
		this.owner = owner;
	}

	@Override
	public Object[] getElements(Object input) {
		if (input instanceof Collection) {
			return ((Collection<?>) input).toArray();
		}
		if (input instanceof Object[]) {
			// The array is returned as it is, not copied.
			return (Object[]) input;
		}
		// A null input gives no roots, and any other single object becomes the only root.
		return input == null ? new Object[0] : new Object[] { input };
	}

	@Override
	public Object[] getChildren(Object parent) {
		if (parent instanceof ChildrenProvider) {
			Collection<?> children = ((ChildrenProvider<?>) parent).getChildren();
			// A null child collection counts as no children.
			if (children != null) {
				return children.toArray();
			}
		}
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		// Builds the whole child array just to test whether it is empty.
		return getChildren(element).length > 0;
	}
}
