package com.raldefen.realfire.internal.connection.model.query;

/**
 * Receives the progress of a QueryExecutor on the UI thread.
 */
public interface QueryExecutorCallback {

	void onRecordGroupInit(RecordGroup recordGroup);

	void onRecordRetrieved(RecordGroup recordGroup, Record record);

	/**
	 * The synthetic row of a count() query.
	 */
	void handleMessage(Record record);

	void queryExecutionFailed(String errorMessage);

	void queryExecutionCompleted(RecordGroup recordGroup, long timeTaken);
}
