package com.raldefen.realfire.internal.debuglogs;

import com.raldefen.realfire.internal.debuglogs.model.DebugLogEntry;
import com.raldefen.realfire.internal.debuglogs.model.LogEventType;

import java.util.function.Function;

/**
 * Renders a debug log entry as its log line, and gives the table style of its row: "ENTRY_USER_DEBUG"
 * or "ENTRY_" and its category while colorizing, none otherwise.
 */
public class EntryRenderer implements Function<DebugLogEntry, String> {
	private boolean colorize;

	public void setColorize(boolean colorize) {
		this.colorize = colorize;
	}

	public String render(DebugLogEntry entry) {
		return entry.getLine();
	}

	@Override
	public String apply(DebugLogEntry entry) {
		if (!colorize)
			return null;
		return entry.getEventType() == LogEventType.USER_DEBUG ? "ENTRY_USER_DEBUG"
				: "ENTRY_" + entry.getEventType().getCategory().name();
	}
}
