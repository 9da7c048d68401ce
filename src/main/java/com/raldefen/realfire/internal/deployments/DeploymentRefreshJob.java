/*
 * Background job that, roughly every 10 seconds until cancelled, asks its DeploymentDetailsView to
 * refresh on the UI thread while the view has tabs and its run is not finished.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

class DeploymentRefreshJob extends Job {
	final DeploymentDetailsView owner;

	DeploymentRefreshJob(DeploymentDetailsView deploymentDetailsView, String name) {
		super(name);
		owner = deploymentDetailsView;
	}
	// polls every 10 seconds until cancelled, refreshing while the deployment is still running
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		while (true) {
			Dtils.sleepMs(10000);
			
			if (monitor.isCanceled()) return Status.OK_STATUS;
			
			// Does nothing before the first load, after a failed fetch, or once the run has
			// finished, but keeps looping until cancelled.
			if (owner.tabFolder != null && owner.deploymentRun != null 
					&& !owner.deploymentRun.getStatus().isFinished()) {
				
				Utils.runInUiThread(() -> owner.refreshDetails());
			}
		}
	}
}
