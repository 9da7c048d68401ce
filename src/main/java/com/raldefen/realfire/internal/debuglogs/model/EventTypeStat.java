package com.raldefen.realfire.internal.debuglogs.model;

import lombok.Getter;

/**
 * How often an event type occurs in a log and how much of the log's time its entries take.
 */
@Getter
public class EventTypeStat {
	private final LogEventType type;
	private int count;
	private long executionTimeNanos;
	private long executionTimeMs;
	private int executionTimePercent;

	public EventTypeStat(LogEventType type) {
		this.type = type;
	}

	void add(DebugLogEntry entry) {
		count++;
		executionTimeNanos += entry.getBlockNanos();
		executionTimeMs = executionTimeNanos / 1_000_000;
	}

	void setTotalNanos(long totalNanos) {
		executionTimePercent = totalNanos <= 0 ? 0 : (int) Math.round(executionTimeNanos * 100.0 / totalNanos);
	}
}
