/*
 * Runs a Runnable as an Eclipse job named "Background Task", optionally marked as a system job.
 */
package com.raldefen.realfire.internal.ui;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * A job that runs a Runnable; errors are only logged.
 */
public class RunnableJob extends Job {
	private final Runnable runnable;

	public RunnableJob(Runnable runnable, boolean system) {
		super("Background Task");
		this.runnable = runnable;
		setSystem(system);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// The monitor is not passed on, and OK is returned whatever happened, including
		// cancellation.
		Utils.runAndLog(() -> runnable.run());
		return Status.OK_STATUS;
	}

}
