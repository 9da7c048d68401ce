package com.raldefen.realfire.internal.ui;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Runs a Runnable when the mouse button is released.
 */
class MouseUpListener extends MouseAdapter {
	private final Runnable runnable;

	MouseUpListener(Runnable runnable) {
		this.runnable = runnable;
	}

	@Override
	public void mouseUp(MouseEvent e) {
		Utils.runChecked(() -> runnable.run());
	}

}
