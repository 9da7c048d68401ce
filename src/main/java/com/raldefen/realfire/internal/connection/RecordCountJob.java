/*
 * Runs as an Eclipse background job that counts records for a chosen list of sobjects, or for
 * every sobject the connection lists. The counts are applied to the connection with the job's
 * progress monitor and then shown for the same names.
 */
package com.raldefen.realfire.internal.connection;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

import com.raldefen.realfire.internal.ui.Utils;

/**
 * Fetches accurate or estimated record counts for the named sobjects and then shows them. Any
 * error goes to Utils.handleError, and the job still returns OK.
 */
public class RecordCountJob extends Job {

    private final SalesforceConnection connection;

    /**
     * Null means all sobjects; run then fills it from the connection's sobject list.
     */
    private List<String> sobjectNames;
    private boolean accurateCount;

    /**
     * Counts the records of all sobjects of the connection.
     */
    public RecordCountJob(SalesforceConnection connection, boolean accurateCount) {
        super("Getting " + (accurateCount ? "accurate" : "estimate") + " record count of all sobjects");
        this.connection = connection;
        this.accurateCount = accurateCount;
    }

    public RecordCountJob(SalesforceConnection connection, List<String> sobjectNames, boolean accurateCount) {
        // The list must not be null here, because its size goes into the job name.
        super("Getting " + (accurateCount ? "accurate" : "estimate") + " record count of " + sobjectNames.size() + " sobjects");
        this.connection = connection;
        this.sobjectNames = sobjectNames;
        this.accurateCount = accurateCount;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        try
        {
            // The filled list stays in the field, so running this job again reuses it without
            // fetching the sobject list a second time.
            if (sobjectNames == null)
                sobjectNames = connection.getSobjectsList(false).getSobjects().stream().map(o -> o.getName()).collect(Collectors.toList());
            // Counts are applied before they are shown.
            this.connection.applyRecordCounts(sobjectNames, accurateCount, monitor);
            this.connection.showRecordCounts(sobjectNames);
        } catch (Exception e) {
            Utils.handleError(e);
        }
        return Status.OK_STATUS;
    }
}
