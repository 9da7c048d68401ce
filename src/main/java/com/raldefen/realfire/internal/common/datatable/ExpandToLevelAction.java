/*
 * Fully expands the item returned by the owner's getSelectedItem, including all its descendants,
 * in the owner's tree viewer when run.
 */
package com.raldefen.realfire.internal.common.datatable;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.AbstractTreeViewer;

class ExpandToLevelAction extends Action {

	private final DatatableViewer owner;

	ExpandToLevelAction(DatatableViewer owner, String text, ImageDescriptor icon) {
		super(text, icon);
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.viewer.expandToLevel(owner.getSelectedItem(), AbstractTreeViewer.ALL_LEVELS);
	}
}
