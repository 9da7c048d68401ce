package com.raldefen.realfire.internal.view.grid;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The stop button of an ExecutionProgressBar: it can be pressed once, then the handler runs.
 */
class StopListener extends SelectionAdapter {

	private final ExecutionProgressBar progressBar;
	private final Runnable stopHandler;

	StopListener(ExecutionProgressBar progressBar, Runnable stopHandler) {
		this.progressBar = progressBar;
		this.stopHandler = stopHandler;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		progressBar.stopItem.setEnabled(false);
		progressBar.setMessage("Stopping...");
		stopHandler.run();
	}
}
