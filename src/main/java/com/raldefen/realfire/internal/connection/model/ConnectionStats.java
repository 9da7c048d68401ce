package com.raldefen.realfire.internal.connection.model;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

/**
 * API calls made through one connection, counted per day (ISO date) and call name. Days older
 * than KEEP_DAYS are dropped by cleanupOldStats.
 */
public class ConnectionStats {

	private static final int KEEP_DAYS = 30;

	private Map<String, Map<String, Integer>> apiUsage = new HashMap<>();

	public Map<String, Map<String, Integer>> getApiUsage() {
		return apiUsage;
	}

	public synchronized void incrementApi(String callName, int calls) {
		apiUsage.computeIfAbsent(LocalDate.now().toString(), d -> new HashMap<>()).merge(callName, calls, Integer::sum);
	}

	public synchronized int getApiUsageToday() {
		Map<String, Integer> today = apiUsage.get(LocalDate.now().toString());
		return today == null ? 0 : today.values().stream().mapToInt(Integer::intValue).sum();
	}

	public synchronized void cleanupOldStats() {
		String oldest = LocalDate.now().minusDays(KEEP_DAYS).toString();
		apiUsage.keySet().removeIf(day -> day.compareTo(oldest) < 0);
	}
}
