package com.raldefen.realfire.internal.ui;

import org.eclipse.jface.action.Action;

/**
 * An action of the given style that runs a Runnable, showing its errors.
 */
class StyledAction extends Action {
	private final Runnable runnable;

	StyledAction(String name, int style, Runnable runnable) {
		super(name, style);
		this.runnable = runnable;
	}

	@Override
	public void run() {
		Utils.runChecked(() -> runnable.run());
	}

}
