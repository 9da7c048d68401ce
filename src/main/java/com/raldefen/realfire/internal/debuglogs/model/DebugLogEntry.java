package com.raldefen.realfire.internal.debuglogs.model;

import com.raldefen.common.core.model.ChildrenProvider;
import com.raldefen.common.core.utils.Dtils;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * One entry of a debug log, "time (nanos)|TYPE|details", with the entries it encloses when it
 * opens a unit (a *_STARTED, *_BEGIN or *_ENTRY entry and the entries up to its end).
 */
@Getter
public class DebugLogEntry implements ChildrenProvider<DebugLogEntry> {
	private final int eventNum;
	private final String timeText;
	private final long startTime;
	private final String typeName;
	private final LogEventType eventType;
	private String details;
	private Double unitExecutionTimeMs;
	private Double blockExecutionTimeMs;
	private long blockNanos;
	private final List<DebugLogEntry> children = new ArrayList<>();

	public DebugLogEntry(int eventNum, String timeText, long startTime, String typeName, String details) {
		this.eventNum = eventNum;
		this.timeText = timeText;
		this.startTime = startTime;
		this.typeName = typeName;
		this.eventType = Dtils.tryOf(() -> LogEventType.valueOf(typeName), LogEventType.UNKNOWN);
		this.details = details;
	}

	public void appendLine(String line) {
		details = details + "\n" + line;
	}

	public void setUnitEnd(long endTime) {
		unitExecutionTimeMs = (endTime - startTime) / 1_000_000.0;
	}

	public void setNextStart(long nextTime) {
		blockNanos = Math.max(0, nextTime - startTime);
		blockExecutionTimeMs = blockNanos / 1_000_000.0;
	}

	public String getDetails1() {
		return detailPart(0);
	}

	public String getDetails2() {
		return detailPart(1);
	}

	/**
	 * The third part with all parts after it.
	 */
	public String getDetails3() {
		String[] parts = details.split("\\|", 3);
		return parts.length > 2 ? parts[2] : null;
	}

	private String detailPart(int i) {
		String[] parts = details.split("\\|", 3);
		return parts.length > i ? parts[i] : null;
	}

	public String getLine() {
		return timeText + " (" + startTime + ")|" + typeName + (details.isEmpty() ? "" : "|" + details);
	}

	public String getSearchKey() {
		return getLine().toLowerCase();
	}
}
