/*
 * Background Eclipse job that polls for new Apex debug logs of one user and hands them to a
 * streaming editor. Each pass asks DebugLogService for an incremental fetch, keeps the logs that
 * started after the previous check, have not been seen and belong to the current user, then sleeps
 * for the configured refresh interval. A pause stops fetching but not the loop, and the loop
 * returns only when the monitor reports cancellation.
 */
package com.raldefen.realfire.internal.debuglogs;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.debuglogs.model.DebugLog;
import com.raldefen.realfire.ui.editor.debuglogeditor.DebugLogStreamingEditor;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugLogStreamingJob extends Job {
	private static final Logger logger = LoggerFactory.getLogger("com.raldefen.realfire.internal.metadata.debuglog.DebugLogStreamingJob");

	private SalesforceConnection connection;
	private DebugLogStreamingEditor editor;

	private ZonedDateTime lastChecked = ZonedDateTime.now();
	private DebugLogService debugLogService = DebugLogService.instance;
	/**
	 * Ids already passed to the editor; entries are only ever added, and resetForUser keeps them.
	 */
	private List<String> seenLogIds = new ArrayList<>();

	private UserRecord user;

	/**
	 * Captured when run starts so stop can interrupt the thread that runs the loop.
	 */
	private Thread thread;

	/**
	 * Written from other threads through setPaused and read by the loop, hence volatile.
	 */
	private volatile boolean paused;

	/**
	 * Set by stop so the next pass fetches once even while paused.
	 */
	private volatile boolean skipPause;

	public DebugLogStreamingJob(SalesforceConnection connection, UserRecord user, DebugLogStreamingEditor editor) {
		super("Log Streaming Job - " + connection.getName());
		this.connection = connection;
		this.user = user;
		this.editor = editor;
		// A system job is kept out of the standard progress views.
		this.setSystem(true);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		thread = Thread.currentThread();

		logger.info("Starting the debug log streaming job [" + getName() + "] for " + user.getUsername());

		while (true) {
			if (monitor.isCanceled()) {
				logger.info("Debug Log Streaming for job [" + getName() + "] cancelled so exiting");
				return Status.CANCEL_STATUS;
			}

			if (!isPaused() || skipPause) {

				// Cleared before fetching so each request to skip the pause yields a single check.
				skipPause = false;

				editor.setStatus("Checking for logs...");

				List<DebugLog> newLogs = fetchNewLogs(monitor);

				if (newLogs.isEmpty()) {
					editor.setStatus(isPaused() ? "Paused..." : "Waiting for logs...");
				} else {
					logger.info("Found " + newLogs.size() + " new debug logs");
					Dtils.runQuietly(() -> editor.setNewLogs(newLogs));
				}
			} else {
				editor.setStatus("Paused...");
			}

			Dtils.sleepMs(Preferences.getDebugLogStreamingRefreshInterval());
		}

	}

	private List<DebugLog> fetchNewLogs(IProgressMonitor monitor) {

		// Taken before the fetch and stored as the next lastChecked, so a log starting during the
		// fetch still passes the next time filter; seenLogIds keeps it from being sent twice.
		ZonedDateTime checkTime = ZonedDateTime.now();

		// Example: with lastChecked at 10:00, an unseen log of this user starting at 10:01 passes,
		// while one starting at exactly 10:00 fails isAfter.
		List<DebugLog> newLogs = debugLogService.fetchLogs(connection, true, false, monitor).stream()
				.filter(log -> log.getStartTime().isAfter(lastChecked) && !seenLogIds.contains(log.getId())
						&& log.getUserId().equals(user.getId()))
				.collect(Collectors.toList());

		newLogs.forEach((l) -> seenLogIds.add(l.getId()));

		lastChecked = checkTime;

		return newLogs;

	}

	/**
	 * Only the user changes; lastChecked and the seen ids carry over.
	 */
	public DebugLogStreamingJob resetForUser(UserRecord user) {
		logger.info("Resetting the debug log streaming job [" + getName() + "] for " + user.getUsername());
		this.user = user;
		return this;
	}

	public void stop() {
		skipPause = true;
		this.thread.interrupt();
	}

	public boolean isPaused() {
		return paused;
	}

	public DebugLogStreamingJob setPaused(boolean paused) {
		this.paused = paused;
		return this;
	}

	/**
	 * Moves the start-time threshold that the next fetch filters against.
	 */
	public DebugLogStreamingJob setLastChecked(ZonedDateTime lastChecked) {
		this.lastChecked = lastChecked;
		return this;
	}

}
