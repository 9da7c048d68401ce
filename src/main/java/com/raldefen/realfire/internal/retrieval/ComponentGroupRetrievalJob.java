/*
 * Background job that asks a group's connection to refresh the group's component list. On success
 * it runs the success callback synchronously on the UI thread. On failure it posts the error
 * callback and rethrows the exception wrapped in SystemException. The constructor already calls
 * startDetailsRetrieval on the group; run's finally calls endDetailsRetrieval after the success
 * callback has returned.
 */
package com.raldefen.realfire.internal.retrieval;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.realfire.internal.connection.ConnectionSchedulingRule;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.model.ComponentGroup;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class ComponentGroupRetrievalJob extends Job {
	private final ComponentGroup group;
	private final Runnable onSuccess;
	private final Runnable onError;
	private boolean refreshDetails;

	public ComponentGroupRetrievalJob(ComponentGroup group, Runnable onSuccess, Runnable onError, boolean refreshDetails) {
		super(new StringBuilder().append("Retrieving list of ").append(group.getType().getLabel()).toString());
		this.refreshDetails = refreshDetails;
		group.startDetailsRetrieval();
		this.group = group;
		this.onSuccess = onSuccess;
		this.onError = onError;
		setPriority(20);
		setUser(false);
		// The Eclipse job manager does not run jobs whose scheduling rules conflict at the same
		// time.
		setRule(new ConnectionSchedulingRule(group.getConnection()));
	}

	protected IStatus run(IProgressMonitor monitor) {
		try {
			group.getConnection().refreshGroup(group, refreshDetails);
			if (onSuccess != null) {
				Utils.getDisplay2().syncExec(onSuccess);
			}
			return Status.OK_STATUS;
		} catch (Exception e) {
			Utils.runInUiThread(onError);
			throw new SystemException(e.getMessage(), e);
		}finally {
			group.endDetailsRetrieval();
		}
	}
}
