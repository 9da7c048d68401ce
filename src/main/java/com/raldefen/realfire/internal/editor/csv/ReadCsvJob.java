package com.raldefen.realfire.internal.editor.csv;

import java.util.function.Function;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Parses the rows of a reader in the background. Cancelling the job closes the reader, which stops
 * the parse at its next record.
 */
public class ReadCsvJob extends Job {

	private final CsvFileReader reader;
	private final Function<CsvRow, Boolean> consumer;
	private final Runnable reset;

	public ReadCsvJob(CsvFileReader reader, String name, Function<CsvRow, Boolean> consumer, Runnable reset) {
		super(name);
		this.reader = reader;
		this.consumer = consumer;
		this.reset = reset;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		reader.parseRows(r -> !monitor.isCanceled() && consumer.apply(r), reset);
		return monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
	}

	@Override
	protected void canceling() {
		reader.close();
	}
}
