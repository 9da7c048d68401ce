package com.raldefen.realfire.internal.debuglogs.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * A parsed debug log: its entries in log order and the same entries as a tree of units.
 */
@Getter
public class DebugLogContent {
	private final List<DebugLogEntry> entries;
	private final List<DebugLogEntry> tree;

	public DebugLogContent(List<DebugLogEntry> entries, List<DebugLogEntry> tree) {
		this.entries = entries;
		this.tree = tree;
	}

	/**
	 * Count and time per event type, in order of first occurrence; the percentages are of the
	 * time from the first entry to the last.
	 */
	public List<EventTypeStat> getEventTypeStats() {
		Map<LogEventType, EventTypeStat> stats = new LinkedHashMap<>();
		entries.forEach(e -> stats.computeIfAbsent(e.getEventType(), EventTypeStat::new).add(e));
		long total = entries.isEmpty() ? 0
				: entries.get(entries.size() - 1).getStartTime() - entries.get(0).getStartTime();
		stats.values().forEach(s -> s.setTotalNanos(total));
		return new ArrayList<>(stats.values());
	}

	/**
	 * The USER_DEBUG entries, one "time [line]|LEVEL|message" a line; a non-blank filter keeps those
	 * containing it, ignoring case.
	 */
	public String getUserDebugLog(String filter) {
		String text = filter == null || filter.isBlank() ? null : filter.toLowerCase();
		return entries.stream().filter(e -> e.getEventType() == LogEventType.USER_DEBUG)
				.filter(e -> text == null || e.getDetails().toLowerCase().contains(text))
				.map(e -> e.getTimeText() + " " + e.getDetails()).collect(Collectors.joining("\n"));
	}
}
