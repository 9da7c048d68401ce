package com.raldefen.realfire.internal.debuglogs.model;

import com.raldefen.common.core.json.JsonMapper;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The index of a connection's saved debug logs.
 */
@Getter
@Setter
public class DebugLogsContent {
	private List<DebugLog> debugLogs = new ArrayList<>();

	/**
	 * Adds copies of the logs not saved yet, with the description; returns this.
	 */
	public DebugLogsContent add(List<DebugLog> logs, String description) {
		for (DebugLog log : logs) {
			if (find(log) == null) {
				debugLogs.add(JsonMapper.INSTANCE.deepClone(log).setDescription(description));
			}
		}
		return this;
	}

	public void remove(DebugLog log) {
		debugLogs.remove(find(log));
	}

	public void setDescription(DebugLog log, String description) {
		DebugLog saved = find(log);
		if (saved != null) {
			saved.setDescription(description);
		}
	}

	private DebugLog find(DebugLog log) {
		return debugLogs.stream().filter(l -> l.getId().equals(log.getId())).findFirst().orElse(null);
	}
}
