package com.raldefen.realfire.internal.workspace.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The texts last entered in each history field, newest first, by field key.
 */
public class TextHistoryContent {

	private static final int MAX_ENTRIES = 20;

	public Map<String, List<String>> entries = new LinkedHashMap<>();

	public List<String> getHistory(String key) {
		return entries.computeIfAbsent(key, k -> new ArrayList<>());
	}

	public void clearHistory(String key) {
		entries.remove(key);
	}

	/** The value moves to the front; the oldest entries beyond the limit are dropped. */
	public void addToHistory(String key, String value) {
		List<String> history = getHistory(key);
		history.remove(value);
		history.add(0, value);
		while (history.size() > MAX_ENTRIES) {
			history.remove(history.size() - 1);
		}
	}
}
