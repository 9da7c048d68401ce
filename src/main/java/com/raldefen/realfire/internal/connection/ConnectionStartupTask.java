package com.raldefen.realfire.internal.connection;

import com.raldefen.realfire.internal.logging.ErrorLogger;
import com.raldefen.realfire.internal.workspace.ProjectService;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Runs once at start-up: loads the saved connections and makes sure each has its workspace
 * project. A failure for one connection is logged and the others go on.
 */
public class ConnectionStartupTask extends Job {

	public ConnectionStartupTask() {
		super("Initializing Connections");
		setSystem(true);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		List<SalesforceConnection> connections = ConnectionService.INSTANCE.getConnections();
		monitor.beginTask("Initializing Connections", connections.size());
		for (SalesforceConnection connection : connections) {
			if (monitor.isCanceled())
				return Status.CANCEL_STATUS;
			try {
				ProjectService.instance.getOrCreateProject(connection.getName(), false, monitor);
			} catch (Exception e) {
				ErrorLogger.INSTANCE.logError("Error initializing connection " + connection.getName(), e);
			}
			monitor.worked(1);
		}
		return Status.OK_STATUS;
	}
}
