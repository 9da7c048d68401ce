package com.raldefen.realfire.internal.common;

import com.raldefen.realfire.internal.update.DataloaderUpdater;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.PlatformUI;

/**
 * Background job that starts an update check whenever one is due, then sleeps an hour. Woken while
 * the workbench closes, it ends without scheduling itself again.
 */
public class UpdateTask extends Job {

	private static final long INTERVAL = 60 * 60 * 1000L;

	public UpdateTask() {
		super("Update check scheduler");
		setSystem(true);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		if (!PlatformUI.isWorkbenchRunning() || PlatformUI.getWorkbench().isClosing()) {
			return Status.OK_STATUS;
		}
		DataloaderUpdater.INSTANCE.scheduleCheck();
		schedule(INTERVAL);
		return Status.OK_STATUS;
	}
}
