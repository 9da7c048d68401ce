/*
 * Counts the records of one object on a named connection and reports the number as an info status.
 * It is a plain Eclipse AbstractHandler that reads the string parameters "connection" and
 * "objectName". It builds a count query, attaches a completion callback and hands the query to
 * Utils.scheduleJob.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.AbstractQueryExecutorCallback;
import com.raldefen.realfire.internal.connection.model.query.QueryExecutor;
import com.raldefen.realfire.internal.connection.model.query.RecordGroup;
import com.raldefen.realfire.internal.connection.ConnectionService;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;

public class ViewRecordsCountHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) {
        String connectionName = event.getParameter("connection");
        String objectName = event.getParameter("objectName");

        SalesforceConnection connection = ConnectionService.INSTANCE.findByName(connectionName);
        // For objectName "Account" the query text is "select count() from Account"; the name is
        // inserted exactly as given.
        QueryExecutor countQuery = new QueryExecutor(connection, "select count() from " + objectName, false);
        countQuery.setCallback(new AbstractQueryExecutorCallback() {

            @Override
            public void queryExecutionCompleted(RecordGroup recordGrp, long timeTaken) {
                // A null record group produces no message.
                if (recordGrp != null) {
                    // The status reads, for example, "Account has 42 records." when getSize
                    // returns 42.
                    Utils.showInfoStatus(objectName + " has " + recordGrp.getSize() + " records.");
                }
            }
        });
        Utils.scheduleJob(countQuery);
        // The count reaches the user only through the callback, never as this return value.
        return null;
    }
}
