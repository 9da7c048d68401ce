/*
 * Keeps a per-connection count of API calls and persists it as JSON in the workspace, with a
 * single process-wide instance. Each recordApiUsage call hands the work to one daemon background
 * thread. That thread loads the stats (from memory, else from disk), increments them, saves them
 * and publishes change events. The in-memory stats map and the cleanup markers are shared with
 * callers of getApiUsageToday, so every access to them happens while holding this object's
 * monitor.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.ConnectionStats;
import com.raldefen.realfire.internal.event.EventService;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiUsageService {

    private static final Logger log = LoggerFactory.getLogger(ApiUsageService.class);

    /**
     * Shared singleton, which is why the constructor is private.
     */
    public static ApiUsageService instance = new ApiUsageService();

    private WorkspaceManager workspaceStore = WorkspaceManager.instance;
	/**
	 * Used as a set of connection names whose old stats were already cleaned up in this process;
	 * only the keys matter and the values are unused.
	 */
	private Map<String, String> cleanedConnectionNames = new HashMap<>();

	/**
	 * Only read and written on the single executor thread, so no lock guards it.
	 */
	private long lastEventTime = 0L;
	private long eventIntervalMillis = 1000L;
	private Map<SalesforceConnection, ConnectionStats> statsByConnection = new HashMap<SalesforceConnection, ConnectionStats>();
    /**
     * One worker thread runs the submitted tasks one at a time in submission order, so two
     * recordings for the same connection never save concurrently. The thread is a daemon, so
     * pending work does not keep the JVM alive.
     */
    private ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1,
            new ThreadFactoryBuilder().setNameFormat("ApiUsageService-%d").setDaemon(true).build());


    private ApiUsageService() {
    }

    /**
     * Loads lazily, reading the connection's stats file only the first time a connection is seen;
     * after that the cached object is returned and mutated in place. A null from readJsonOrNew is
     * replaced with empty stats, so callers never receive null.
     */
    private synchronized ConnectionStats loadConnectionStats(SalesforceConnection conn) {
        if (!statsByConnection.containsKey(conn)) {
            ConnectionStats stats = workspaceStore.readJsonOrNew(workspaceStore.getConnectionStatsPath(conn),
                    ConnectionStats.class);
            if (stats == null) {
                stats = new ConnectionStats();
            }
            statsByConnection.put(conn, stats);
        }

        return statsByConnection.get(conn);
    }

    /**
     * Synchronized on the same monitor as the loader and the recording task, so a count is never
     * read while an increment is half applied.
     */
    public synchronized int getApiUsageToday(SalesforceConnection conn) {
        return loadConnectionStats(conn).getApiUsageToday();
    }

    public void recordApiUsage(SalesforceConnection conn, String callName) {
        recordApiUsage(conn, callName, 1);
    }

    /**
     * Returns right away for a null connection; otherwise it only queues the work, so the caller
     * does not wait on disk I/O.
     */
    public void recordApiUsage(SalesforceConnection conn, String callName, int calls) {
        if (conn == null) {
            return;
        }

        executor.submit(() -> {
            try {
                ConnectionStats stats;
                // The increment and the one-time cleanup are done under the lock. The save and
                // publish run after it is released, so readers are not blocked during file I/O.
                synchronized (this) {
                    stats = loadConnectionStats(conn);
                    stats.incrementApi(callName, calls);
                    // Old stats are cleaned at most once per connection name per process run, on
                    // the first recording.
                    if (!cleanedConnectionNames.containsKey(conn.getName())) {
                        cleanedConnectionNames.put(conn.getName(), "");
                        stats.cleanupOldStats();
                    }
                }
                saveConnectionStats(conn, stats);

                // Send event only if interval passed
                if ((System.currentTimeMillis() - lastEventTime) > eventIntervalMillis) {
                    EventService.INSTANCE.publish(EventType.Connection_StatsUpdated, conn);
                    lastEventTime = System.currentTimeMillis();
                }
            } catch (Exception ex) {
                log.error("Exception while logging the api usage", ex);
            }
        });
    }

    private void saveConnectionStats(SalesforceConnection conn, ConnectionStats stats) {
        workspaceStore.writeJson(workspaceStore.getConnectionStatsPath(conn), stats);
        // Stats_Updated is published on every save, unlike the throttled per-connection event
        // above.
        Dtils.runQuietly(() -> EventService.INSTANCE.publish(EventType.Stats_Updated));
    }
}
