/*
 * Reports the failures that DetailsRetrievalJob collects as one status whose children hold one
 * error per exception, so a status display can list the cause of each failed object.
 */
package com.raldefen.realfire.internal.retrieval;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

class RetrievalStatus extends Status {
	final DetailsRetrievalJob job;
	/**
	 * Stored as passed. getChildren casts every element to Exception, which holds because the job
	 * adds only caught exceptions.
	 */
	private final List exceptions;

	RetrievalStatus(DetailsRetrievalJob job, int severity, String pluginId, String message, List exceptions) {
		super(severity, pluginId, message);
		this.job = job;
		this.exceptions = exceptions;
	}

	/**
	 * Rebuilt on each call. Each collected exception becomes an ERROR (4) child status.
	 */
	public IStatus[] getChildren() {
		List status = new ArrayList();
		for (Exception e : (List<Exception>) this.exceptions) {
			status.add(new Status(IStatus.ERROR, "com.raldefen.realfire.Application", e.getMessage(), e));
		}
		return (IStatus[]) status.toArray(new IStatus[status.size()]);
	}
}
