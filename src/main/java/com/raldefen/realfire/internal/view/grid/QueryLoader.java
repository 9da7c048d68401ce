/*
 * Every argument goes unchanged to SoqlQueryJob. The only change is that run is public, so code
 * that already holds a monitor, such as the view's refresh job, can call it directly instead of
 * scheduling the job.
 */
package com.raldefen.realfire.internal.view.grid;

import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.realfire.internal.view.soqlresult.SoqlQueryJob;

import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * A SoqlQueryJob that can also be run in the caller's own job with its monitor.
 */
public class QueryLoader extends SoqlQueryJob {

	public QueryLoader(SoqlQueryState queryState, ScriptExecutionOptions executionOptions, int batchSize,
			Consumer<SoqlQueryState> successCallback, Consumer<Exception> failureCallback) {
		super(queryState, executionOptions, batchSize, successCallback, failureCallback);
	}

	@Override
	public IStatus run(IProgressMonitor monitor) {
		return super.run(monitor);
	}
}
