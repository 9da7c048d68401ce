/*
 * Runs one SOSL query as a background Eclipse job and hands the result or the failure back to the
 * UI thread. The connection stored in the query state performs the call, using the job's progress
 * monitor. The job returns OK_STATUS whether or not the query succeeds. Errors are logged and
 * passed to errorHandler rather than reported through the job status.
 */
package com.raldefen.realfire.internal.view.sosl;

import com.raldefen.realfire.internal.connection.model.query.SoslQueryState;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class SoslQueryJob extends Job
{
    private SoslQueryState query;
    private Consumer<Exception> errorHandler;
    private Consumer<SoslQueryState> resultHandler;

    public SoslQueryJob(SoslQueryState query, Consumer<SoslQueryState> resultHandler, Consumer<Exception> errorHandler)
    {
        super("Executing Sosl...");
        this.query = query;
        this.resultHandler = resultHandler;
        this.errorHandler = errorHandler;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor)
    {
        try
        {
            // Runs on the job's worker thread, so no widget is touched until the handlers are
            // queued to the UI thread.
            SoslQueryState state = query.getConnection().executeSosl(query, monitor);

            if (errorHandler != null)
            {
                Utils.runInUiThread(() ->
                {
                    this.resultHandler.accept(state);

                });
            }
        }
        catch (Exception e)
        {
            // The error is logged on the worker thread before any handler is queued, so it is
            // recorded even when there is no handler.
            Utils.logError(e);

            if (errorHandler != null)
            {
                Utils.runInUiThread(() ->
                {
                    this.errorHandler.accept(e);
                });
            }
        }

        return Status.OK_STATUS;
    }

}
