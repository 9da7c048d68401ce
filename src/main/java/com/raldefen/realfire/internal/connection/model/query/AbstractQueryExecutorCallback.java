package com.raldefen.realfire.internal.connection.model.query;

/**
 * Adapter for callers interested in some events only: every event is ignored unless overridden.
 */
public abstract class AbstractQueryExecutorCallback implements QueryExecutorCallback {

	@Override
	public void onRecordGroupInit(RecordGroup recordGroup) {
		// ignored unless overridden
	}

	@Override
	public void onRecordRetrieved(RecordGroup recordGroup, Record record) {
		// ignored unless overridden
	}

	@Override
	public void handleMessage(Record record) {
		// ignored unless overridden
	}

	@Override
	public void queryExecutionFailed(String errorMessage) {
		// ignored unless overridden
	}

	@Override
	public void queryExecutionCompleted(RecordGroup recordGroup, long timeTaken) {
		// ignored unless overridden
	}
}
