/*
 * Runs HierarchyBuilder as a background Eclipse job and hands the finished root node to the
 * request's callback on the UI thread.
 */
package com.raldefen.realfire.internal.view.hierarchy;

import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class HierarchyBuildJob extends Job {

	private HierarchyRequest request = null;

	public HierarchyBuildJob(HierarchyRequest request) {
		super("Building Hierarchy of " + request.sobject.getName() + " object and " + request.fieldName + " field for record id " + request.recordId);
		this.request = request;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		monitor.beginTask("Building Hierarchy...", 1);
		HierarchyNode parentNode = new HierarchyBuilder(request.sobject).buildHierarchy(request.fieldName, request.recordId);
		// The callback must be set on the request before scheduling; an exception from the builder
		// ends the job before it is reached.
		Utils.runInUiThread(() -> request.callback.accept(parentNode));
		return Status.OK_STATUS;
	}

}
