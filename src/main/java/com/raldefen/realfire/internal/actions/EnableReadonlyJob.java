/*
 * Background job that, when it runs, puts one connection back into read-only mode through the
 * actions manager and then detaches itself from that connection.
 */
package com.raldefen.realfire.internal.actions;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Puts a connection back in read-only mode when its delay ends, unless cancelled first.
 */
public class EnableReadonlyJob extends Job {

	private final ActionsManager actions;
	private final SalesforceConnection connection;

	public EnableReadonlyJob(ActionsManager actions, String name, SalesforceConnection connection) {
		super(name);
		this.actions = actions;
		this.connection = connection;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// A job cancelled before it starts leaves the connection writable and its job reference
		// untouched.
		if (monitor.isCanceled()) {
			return Status.CANCEL_STATUS;
		}
		actions.enableReadonly(Dtils.listOf(connection));
		// Clears the reference only while it still points at this job, so a newer job already set
		// on the connection is kept.
		if (connection.getJob() == this) {
			connection.setJob(null);
		}
		return Status.OK_STATUS;
	}
}
