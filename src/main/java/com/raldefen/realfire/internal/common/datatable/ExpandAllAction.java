/*
 * Expands every node in the owner's tree viewer when run; the label and icon are passed to the
 * JFace Action.
 */
package com.raldefen.realfire.internal.common.datatable;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

class ExpandAllAction extends Action {

	private final DatatableViewer owner;

	ExpandAllAction(DatatableViewer owner, String text, ImageDescriptor icon) {
		super(text, icon);
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.viewer.expandAll();
	}
}
