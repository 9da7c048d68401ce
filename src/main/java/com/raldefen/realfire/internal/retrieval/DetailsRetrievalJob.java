/*
 * Background job that fetches details for a list of object components one by one through each
 * component's connection, reporting progress to a RetrievalListener on the UI thread. Components
 * that already have details are skipped unless forceRefresh is set. A failure on one component is
 * collected and the loop goes on. At the end a warning status lists the failures, or else the
 * listener's success is called. completed is called in every case, including cancellation.
 */
package com.raldefen.realfire.internal.retrieval;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.model.ObjectComponent;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.progress.IProgressConstants;

public class DetailsRetrievalJob extends Job {
	private List<ObjectComponent> objects = null;
	private RetrievalListener listener;
	private int completedCount;
	private boolean forceRefresh;

	public DetailsRetrievalJob(List<ObjectComponent> objectsToRetrieve, boolean refresh, RetrievalListener viewer) {
		super(new StringBuilder().append("Retrieving details of ").append(objectsToRetrieve.size()).append(" Objects...").toString());
		objects = objectsToRetrieve;
		forceRefresh = refresh;
		if (viewer == null) {
			// With no listener given, the empty base class is used, so run never checks for null.
			viewer = new RetrievalListener();
		}
		listener = viewer;
		setPriority(30);
		setProperty(IProgressConstants.ICON_PROPERTY, UIResources.getImageDescriptor("icons2/class.png"));
	}

	protected IStatus run(IProgressMonitor monitor) {
		try {
			monitor.beginTask(new StringBuilder().append("Retrieving details of ").append(objects.size()).append(" Objects...").toString(), objects.size());
			List errorsList = new ArrayList();
			// Counts from 1, so the subtask reads "(1 of 3)" for the first of three objects.
			completedCount = 1;
			for (ObjectComponent co : objects) {
				if (monitor.isCanceled())
					return Status.CANCEL_STATUS;
				// Waits 250 ms before each component, including skipped ones.
				Dtils.sleepMs(250L);
				Thread.yield();
				if (!co.isDetailsAvailable() || forceRefresh) {
					monitor.subTask(new StringBuilder("Retrieving details of ").append(co.getLabel()).append(" (").append(completedCount).append(" of ").append(objects.size()).append(")").toString());
					Utils.runInUiThread(() -> listener.startingToRetrieveDetails(co, objects.size(), completedCount));
					co.startDetailsRetrieval();
					try {
						co.getConnection().refreshComponent(co, forceRefresh);
					} catch (Exception e) {
						errorsList.add(e);
					} finally {
						co.endDetailsRetrieval();
						// detailsRetrieved is sent only when the refresh actually left details on
						// the component.
						if (co.isDetailsAvailable()) {
							Utils.runInUiThread(() -> listener.detailsRetrieved(co, objects.size(), completedCount));
						}
					}
				}
				completedCount = completedCount + 1;
				monitor.worked(1);
			}
			monitor.done();
			if (errorsList.size() > 0) {
				// A warning with one child per failure.
				Utils.showStatus(new RetrievalStatus(DetailsRetrievalJob.this, IStatus.WARNING, "com.raldefen.realfire.Application", "Details of the some of the Components couldn't be retrieved.", errorsList));
			} else {
				Utils.runInUiThread(() -> listener.success());
			}
			return new Status(IStatus.OK, "com.raldefen.realfire.Application", "Object's details are retrieved.");
		} finally {
			Utils.runInUiThread(() -> listener.completed());
		}
	}
}
