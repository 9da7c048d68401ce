/*
 * Runs an action on mouse double-click only; mouse up and down do nothing. Unlike
 * ConsumerMouseAdapter, the action runs directly, not through Utils.runChecked.
 */
package com.raldefen.realfire.internal.ui;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;

class RunnableMouseListener implements MouseListener {
	private final Runnable action;
	
	RunnableMouseListener(Runnable action) {
		this.action = action;
	}

	@Override
	public void mouseUp(MouseEvent e) {}

	@Override
	public void mouseDown(MouseEvent e) {}

	@Override
	public void mouseDoubleClick(MouseEvent e) {
		this.action.run();
	}
	
}
