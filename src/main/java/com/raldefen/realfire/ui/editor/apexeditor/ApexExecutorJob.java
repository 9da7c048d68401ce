/*
 * Runs one anonymous Apex submission off the UI thread and reports back through a success or an
 * error callback. run calls the connection's executeApex with the stored text and log levels,
 * stamps the elapsed milliseconds on the response, and wraps connection and response into an
 * ExecuteApexContext for the callback. On any exception it builds a response holding only the
 * submitted text, so the error callback still receives the apex and a time taken. Every field
 * except start is fixed at construction.
 */
package com.raldefen.realfire.ui.editor.apexeditor;

import com.raldefen.realfire.internal.focus.UiHelper;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.ExecuteApexContext;
import com.raldefen.realfire.internal.connection.model.ExecuteApexResponse;
import com.raldefen.realfire.ui.editor.apexeditor.model.DebugLogLevels;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Background job for anonymous Apex. Both callbacks are handed to the UI thread through runInUi.
 */
public class ApexExecutorJob extends Job {

	private final SalesforceConnection connection;

	private final String apex;

	private final Consumer<ExecuteApexContext> successConsumer;

	private final BiConsumer<ExecuteApexContext, Throwable> errorConsumer;

	private final DebugLogLevels logLevels;

	/**
	 * Written at the top of each run, so a rescheduled job measures from its newest start.
	 */
	private long start = 0;

	public ApexExecutorJob(SalesforceConnection conn, Consumer<ExecuteApexContext> successConsumer,
			BiConsumer<ExecuteApexContext, Throwable> errorConsumer, String apex, DebugLogLevels logLevels) {
		super("Executing Anonymous Apex...");

		this.connection = conn;
		this.successConsumer = successConsumer;
		this.errorConsumer = errorConsumer;
		this.apex = apex;
		this.logLevels = logLevels;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		monitor.beginTask("Executing Anonymous Apex", 1);
		// Time taken is measured from here. For example, a start of 1000 and an end of 2500 give
		// 1500 ms.
		start = System.currentTimeMillis();
		try {
			ExecuteApexResponse rs = connection.executeApex(apex, logLevels, true);
			rs.setTimeTaken((int) (System.currentTimeMillis() - start));

			UiHelper.runInUi(successConsumer, new ExecuteApexContext(connection, rs));
		} catch (Exception e) {
			// The failure response is built from the submitted apex with a null second argument,
			// so the error callback can still print the text that failed.
			ExecuteApexResponse rs = new ExecuteApexResponse(apex, null);
			rs.setTimeTaken((int) (System.currentTimeMillis() - start));

			UiHelper.runInUi(() -> errorConsumer.accept(new ExecuteApexContext(connection, rs), e));
		}
		// Always OK. Failures reach the user only through errorConsumer.
		return Status.OK_STATUS;
	}
}
