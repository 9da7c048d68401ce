/*
 * Runs a SOQL explain request as a background job and numbers the returned plans from 1. It then
 * hands the result to the consumer on the UI thread. If anything throws, it logs the exception and
 * passes that exception to the same consumer instead, so the consumer gets either a SoqlExplain or
 * an Exception. The job reports OK status in both cases.
 */
package com.raldefen.realfire.ui.view.soqlexplainresult;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.soqlexplain.model.SoqlExplain;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class SoqlExplainJob extends Job {

	private SalesforceConnection conn;

	private String soql;

	private Consumer<Object> consumer;

	public SoqlExplainJob(SalesforceConnection conn, String soql, Consumer<Object> consumer) {
		super("Explaining Soql...");
		this.conn = conn;
		this.soql = soql;
		this.consumer = consumer;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			SoqlExplain explain = conn.explainQuery(soql);

			// Plan numbers follow list order starting at 1, so three plans become 1, 2 and 3.
			for (int i = 0; i < explain.getPlans().size(); i++) {
				explain.getPlans().get(i).setPlanNumber(i + 1);
			}
			Utils.runInUiThread(() -> consumer.accept(explain));
		} catch (Exception e) {
			Utils.logError(e);
			Utils.runInUiThread(() -> consumer.accept(e));
		}

		return Status.OK_STATUS;
	}

}
