package com.raldefen.realfire.internal.connection.model.query;

/**
 * What a QueryExecutor run ended with: the parsed records or the fault message.
 */
public class QueryExecutorResponse {

	private RecordGroup recordGroup;
	private String errorMessage;

	public RecordGroup getRecordGroup() {
		return recordGroup;
	}

	public QueryExecutorResponse setRecordGroup(RecordGroup recordGroup) {
		this.recordGroup = recordGroup;
		return this;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public QueryExecutorResponse setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
		return this;
	}
}
