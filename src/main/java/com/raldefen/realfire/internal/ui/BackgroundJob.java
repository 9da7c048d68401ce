package com.raldefen.realfire.internal.ui;

import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * A job that hands its monitor to a consumer; errors are shown to the user.
 */
class BackgroundJob extends Job {
	private final Consumer<IProgressMonitor> consumer;

	BackgroundJob(String name, Consumer<IProgressMonitor> consumer) {
		super(name);
		this.consumer = consumer;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			consumer.accept(monitor);
		} catch (Throwable e) {
			Utils.handleError(e);
		}
		return monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
	}

}
