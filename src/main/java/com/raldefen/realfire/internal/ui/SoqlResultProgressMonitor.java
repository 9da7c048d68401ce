/*
 * Wraps a progress monitor and shows each task name on a ProgressIndicator through
 * Utils.runInUiThread, since SWT widgets must be updated on the UI thread. It then forwards the
 * name to the wrapped monitor.
 */
package com.raldefen.realfire.internal.ui;

import org.eclipse.core.runtime.ProgressMonitorWrapper;
import com.raldefen.realfire.internal.view.soqlresult.ProgressIndicator;

import org.eclipse.core.runtime.IProgressMonitor;

class SoqlResultProgressMonitor extends ProgressMonitorWrapper {
	private final ProgressIndicator resultView;
	
	SoqlResultProgressMonitor(IProgressMonitor prevMonitor, ProgressIndicator resultsView) {
		super(prevMonitor);
		this.resultView = resultsView;
	}
	
	@Override
	public void setTaskName(final String name) {
		Utils.runInUiThread(() -> resultView.updateTaskName(name));
		super.setTaskName(name);
	}
	
}
