package com.raldefen.realfire.internal.connection.model;

import com.raldefen.realfire.internal.debuglogs.model.DebugLog;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Outcome of one anonymous Apex run: compile and run status with their problem details, the log
 * and the time taken in milliseconds.
 */
@Accessors(chain = true)
@Getter
@Setter
public class ExecuteApexResponse {

	private String apex;
	private boolean compiled;
	private boolean success;
	private String compileProblem;
	private int line;
	private int column;
	private String exceptionMessage;
	private String exceptionStackTrace;
	private String logText;
	private DebugLog debugLog;
	private int timeTaken;

	public ExecuteApexResponse(String apex, DebugLog debugLog) {
		this.apex = apex;
		this.debugLog = debugLog;
	}
}
