/*
 * On either Enter key, passes the owner's currently selected items to the activate action from its
 * options.
 */
package com.raldefen.realfire.internal.common.tree;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

/**
 * Enter activates the selected items as a double click does.
 */
class TreeKeyListener<T> extends KeyAdapter {

	final TreePanel<T> owner;

	TreeKeyListener(TreePanel<T> owner) {
		this.owner = owner;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// The keypad Enter counts too, and every other key is ignored.
		if (e.keyCode != SWT.CR && e.keyCode != SWT.KEYPAD_CR) {
			return;
		}
		List<T> items = owner.getSelectedItems();
		// Nothing runs when no action is set or nothing is selected.
		if (owner.options.getActivateAction() != null && !items.isEmpty()) {
			owner.options.getActivateAction().accept(items);
		}
	}
}
