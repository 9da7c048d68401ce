/*
 * Whenever the tree's selection changes, passes the owner panel's selected items to its options'
 * selection action, and does nothing if no action is set.
 */
package com.raldefen.realfire.internal.common.tree;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class SelectionHandler extends CheckedSelectionAdapter {

	final TreePanel owner;

	SelectionHandler(TreePanel owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		if (owner.options.getSelectionAction() != null) {
			owner.options.getSelectionAction().accept(owner.getSelectedItems());
		}
	}
}
