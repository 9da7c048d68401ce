/*
 * Background job that warms a connection's metadata. It fetches the sobject list and the estimated
 * record counts, then describes only the sobjects whose names match a fixed list of nine standard
 * objects, ignoring case. The whole body runs inside connection.runTracked, whose result is the
 * job's status.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.SobjectsList;
import com.raldefen.realfire.internal.logging.ErrorLogger;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class SobjectDetailsJob extends Job {
	private final SalesforceConnection connection;
	/**
	 * Matched with Dtils.containsIgnoreCase, so "account" in the sobject list still counts as
	 * Account.
	 */
	private List<String> standardObjects = Dtils.listOf("Account", "Asset", "Campaign","Case","Contact","Contract","Lead","Opportunity","User");
	public SobjectDetailsJob(SalesforceConnection connection) {
		super("[" + connection.getName() + "] Retrieving initial connection details");
		this.connection = connection;
		setPriority(Job.SHORT);
		// Not a system job, so the Eclipse progress view shows it to the user.
		setSystem(false);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		return connection.runTracked(() -> {
			SobjectsList response = connection.getSobjectsList(false);

			monitor.beginTask("Retrieving Sobject estimate record counts", IProgressMonitor.UNKNOWN);
			// Record-count retrieval is wrapped in Dtils.runQuietly, and the describe phase starts
			// afterwards regardless.
			Dtils.runQuietly(() -> connection.getAllRecordCounts(monitor));
			// The task total counts only the matching sobjects, e.g. 9 when all nine standard
			// names are present, matching one worked(1) per successful describe.
			monitor.beginTask("Retrieving Sobject details", (int) response.getSobjects().stream()
					.filter(s -> Dtils.containsIgnoreCase(standardObjects, s.getName())).count());
			for (SobjectSummary sobject : response.getSobjects()) {

				// Checked before every sobject, including ones that will be skipped, so cancelling
				// stops the loop at the next entry.
				if (shouldAbort(monitor))
					return Status.CANCEL_STATUS;

				if(!Dtils.containsIgnoreCase(standardObjects, sobject.getName()))
					continue;

				// 100 ms pause before each describe call.
				Dtils.sleepMs(100);

				try {
					monitor.subTask("Retrieving details of " + sobject.getName());
					connection.describeObjectInternal(sobject.getName(), false, true);
					monitor.worked(1);
				} catch(Exception e) {
					ErrorLogger.INSTANCE.logError("Exception while retrieving details of sobject " + sobject.getName(), e);
				}
			}

			return Status.OK_STATUS;
		});

	}

	/**
	 * Work continues only while the monitor is not cancelled, details are not yet available and
	 * the connection is connected; any other state aborts with CANCEL_STATUS.
	 */
	private boolean shouldAbort(IProgressMonitor monitor) {
		if(monitor.isCanceled())
			return true;

		if(!connection.isDetailsAvailable() && connection.isConnected())
			return false;

		return true;
	}

}
