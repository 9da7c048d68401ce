/*
 * Holds one LogLevel per LogCategory in an EnumMap and is JSON serialisable. A category may have
 * no level until initMissing fills it from the static defaults: DEBUG for APEX_CODE and SYSTEM,
 * INFO for every other category. copy gives an independent map, so levels can be edited without
 * touching the original.
 */
package com.raldefen.realfire.ui.editor.apexeditor.model;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.realfire.internal.debuglogs.model.LogCategory;
import com.raldefen.realfire.internal.debuglogs.model.LogLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * The level logged for each debug log category, as a DebugLevel record of the org holds them.
 */
public class DebugLogLevels implements JsonSerializable {
	private static final Map<LogCategory, LogLevel> DEFAULTS = new EnumMap<>(LogCategory.class);

	static {
		// Every category first gets INFO; the two puts after the loop then override it, so they
		// must come after the loop.
		for (LogCategory category : LogCategory.values())
			DEFAULTS.put(category, LogLevel.INFO);
		DEFAULTS.put(LogCategory.APEX_CODE, LogLevel.DEBUG);
		DEFAULTS.put(LogCategory.SYSTEM, LogLevel.DEBUG);
	}

	private Map<LogCategory, LogLevel> levels = new EnumMap<>(LogCategory.class);

	public DebugLogLevels() {
	}

	public DebugLogLevels(Map<LogCategory, LogLevel> levels) {
		// Entries are copied into this object's own map, so later set calls here don't change the
		// caller's map.
		this.levels.putAll(levels);
	}

	public LogLevel get(LogCategory category) {
		return levels.get(category);
	}

	public DebugLogLevels set(LogCategory category, LogLevel level) {
		levels.put(category, level);
		return this;
	}

	/**
	 * Gives every category without a level its default one.
	 */
	public DebugLogLevels initMissing() {
		// putIfAbsent keeps levels already set: a map holding only SYSTEM=INFO keeps SYSTEM at
		// INFO rather than DEBUG, and gains defaults for the other categories.
		DEFAULTS.forEach(levels::putIfAbsent);
		return this;
	}

	public DebugLogLevels copy() {
		return new DebugLogLevels(levels);
	}

	@Override
	public String toString() {
		return levels.toString();
	}
}
