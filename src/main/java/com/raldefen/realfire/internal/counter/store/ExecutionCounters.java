package com.raldefen.realfire.internal.counter.store;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named run counters kept in a JSON file of their own, e.g. how many times a dataload ran.
 */
public class ExecutionCounters {

	private ExecutionCounters() {
	}

	/** Adds one to the counter and returns the new value; a new counter starts at 1. */
	public static synchronized int nextNumber(String file, String name) {
		Map<String, Object> counters = read(file);
		int next = getCount(counters, name) + 1;
		counters.put(name, next);
		JsonMapper.INSTANCE.writeFile(file, counters);
		return next;
	}

	/** 0 for a counter or file that does not exist. */
	public static synchronized int getCount(String file, String name) {
		return getCount(read(file), name);
	}

	private static int getCount(Map<String, Object> counters, String name) {
		return Dtils.parseInt(counters.get(name), 0);
	}

	private static Map<String, Object> read(String file) {
		Map<String, Object> counters = new LinkedHashMap<>();
		if (new File(file).exists()) {
			counters.putAll(Dtils.tryOf(() -> JsonMapper.INSTANCE.toObject(Dtils.readFile(file)), new LinkedHashMap<>()));
		}
		return counters;
	}
}
