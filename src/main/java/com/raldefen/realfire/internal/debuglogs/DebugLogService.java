/*
 * Manages Apex debug logs for a connection: it queries ApexLog records into the connection's cache
 * registry, downloads log bodies into cache files, deletes logs on the server in batches, and
 * keeps a saved list of logs in a JSON file under the connection's workspace directory. fetchLogs
 * is the hub, keeping a cached list and a last-refresh time in the registry, and the delete paths
 * clear that time and re-fetch so the cache follows the server. writeLogFile records the
 * connection and log that the open and save event handlers later act on, so it must run before
 * those events do anything.
 */
package com.raldefen.realfire.internal.debuglogs;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.debuglogs.model.DebugLog;
import com.raldefen.realfire.internal.debuglogs.model.DebugLogsContent;
import com.raldefen.realfire.internal.event.EventService;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.event.Subscriptions;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.editor.debuglogeditor.DebugLogEditorInput;
import com.raldefen.realfire.ui.editor.debuglogeditor.OpenDebugLogsOptions;
import com.google.common.collect.Lists;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugLogService {
	private static final Logger logger = LoggerFactory.getLogger("com.raldefen.realfire.internal.metadata.debuglog.DebugLogService");

	/**
	 * Shared instance that DebugLogStreamingJob uses; another instance would register its own
	 * event subscriptions and remember its own current log.
	 */
	public static DebugLogService instance = new DebugLogService();

	private WorkspaceManager workspace = WorkspaceManager.instance;
	private DebugLogParser helper = new DebugLogParser();
	private Subscriptions eventBus = new Subscriptions();
	private SalesforceConnection connection;
	/**
	 * Set only by writeLogFile, together with connection; while either is null the open and save
	 * handlers return without acting.
	 */
	private DebugLog currentLog;

	public DebugLogService() {
		// Subscriptions are made in the constructor, so every instance created reacts to these two
		// events.
		eventBus.subscribe(EventType.DebugLog_OpenExecuteApexLog, event -> openCurrentLog());
		eventBus.subscribe(EventType.DebugLog_SaveExecuteApexLog, event -> saveCurrentLog());
	}

	/**
	 * Adds the last written log to the saved list, which starts a background copy of its body; the
	 * free edition skips this.
	 */
	private void saveCurrentLog() {
		if (connection == null || currentLog == null || LicenseService.INSTANCE.isFreeEdition())
			return;
		addLogs(connection, Dtils.listOf(currentLog), null);
	}

	private void openCurrentLog() {
		if (connection == null || currentLog == null)
			return;
		// The free edition opens the raw file with the system handler; other editions go through
		// openFile, where openEditor checks the professional tier.
		if (LicenseService.INSTANCE.isFreeEdition())
			Utils.openLocalFile(currentLog.getFile().getAbsolutePath());
		else
			openFile(currentLog.getFile());
	}

	public DebugLogsContent getContent(SalesforceConnection conn) {
		// Reads debug-logs/debug-logs.json from the connection directory; getContentFile is the
		// single place that path is built.
		return workspace.readJson(getContentFile(conn), DebugLogsContent.class);
	}

	public void saveContent(SalesforceConnection conn, DebugLogsContent content) {
		workspace.writeJson(getContentFile(conn), content);
		// Publishing only after the write lets listeners reread the saved list and see the new
		// content.
		EventService.INSTANCE.publish(EventType.DebugLogsLocal_Updated, conn);
	}

	private File getContentFile(SalesforceConnection conn) {
		return new File(workspace.getConnectionDir(conn), "/debug-logs/debug-logs.json");
	}

	/**
	 * The list entry is saved at once, while the bodies are copied in a background job:
	 * getLogFileById downloads each body into the cache if it is missing, and the copy lands in
	 * the connection's debug-logs/files folder. runQuietly drops errors per log, so one failed
	 * download does not stop the others.
	 */
	public void addLogs(SalesforceConnection conn, List<DebugLog> logs, String description) {
		DebugLogsContent content = getContent(conn).add(logs, description);
		saveContent(conn, content);
		Utils.createJob("Retrieve debug log content...", monitor -> {
			for (DebugLog log : logs) {
				File file = getLogFileById(conn, log.getId());
				Dtils.runQuietly(() -> FileUtils.copyFile(file, getLogFile(conn, log)));
			}
		});
	}

	public File getLogFile(SalesforceConnection conn, DebugLog log) {
		return new File(workspace.getConnectionDir(conn), "/debug-logs/files/apex-" + log.getId() + ".log");
	}

	/**
	 * Built from the same cache directory and apex-<id>.log name as getLogFilePath, so a body
	 * written by writeLogFile has the name getLogFileById looks for.
	 */
	public File getLogCacheFile(SalesforceConnection conn, DebugLog log) {
		return new File(workspace.getCacheDir(conn), "/debug-logs/apex-" + log.getId() + ".log");
	}

	/**
	 * Each log is removed from the list and its saved copy deleted, then the list is written once;
	 * cached bodies are not touched.
	 */
	public void removeLogs(SalesforceConnection conn, List<DebugLog> logs) {
		DebugLogsContent content = getContent(conn);
		logs.forEach(l -> {
			content.remove(l);
			Dtils.deleteFileQuietly(getLogFile(conn, l));
		});
		saveContent(conn, content);
	}

	public void setLogsDescription(SalesforceConnection conn, List<DebugLog> logs, String description) {
		DebugLogsContent content = getContent(conn);
		logs.forEach(l -> content.setDescription(l, description));
		saveContent(conn, content);
	}

	public void openFile(File file) {
		openFileWithOptions(file, new OpenDebugLogsOptions());
	}

	public void openFileWithOptions(File file, OpenDebugLogsOptions options) {
		openEditor(new DebugLogEditorInput(file, options));
	}

	public void openEditor(DebugLogEditorInput input) {
		// Professional-plus users get the multi-page editor command with the input as data; others
		// get each file of the input opened with the system handler.
		if (LicenseFeatures.INSTANCE.isProfessionalPlus()) {
			Utils.executeCommandWithData("com.raldefen.realfire.ui.editor.debuglogeditor.DebugLogEditorMultiPage", input);
		} else {
			input.getFiles().forEach(f -> Utils.openLocalFile(f.getAbsolutePath()));
		}
	}

	public void openLogFile(SalesforceConnection conn, DebugLog log) {
		openFile(getLogFile(conn, log));
	}

	/**
	 * Writes the body to the cache file, attaches that file to the log, and makes this pair the
	 * current log for the open and save events.
	 */
	public File writeLogFile(SalesforceConnection conn, DebugLog log, String body) {
		this.connection = conn;
		this.currentLog = log;
		return log.setFile(Dtils.writeFile(getLogCacheFile(conn, log), body)).getFile();
	}

	public void deleteLogsById(SalesforceConnection connection, List<String> logIds, IProgressMonitor monitor) {
		monitor.beginTask("", logIds.size());
		// Deletes in groups of 200 ids and advances the monitor by each group's size, e.g. 450 ids
		// give groups of 200, 200 and 50. Cancelling skips the remaining groups.
		Lists.partition(logIds, 200).forEach(logIdsGroup -> {
			if (monitor.isCanceled())
				return;
			connection.deleteRecords(
					new SfdcRecordSet(connection.getObjectDetailsCached("ApexLog", monitor),
							logIdsGroup.stream().map(id -> new SfdcRecord().setId(id)).collect(Collectors.toList())),
					monitor);
			monitor.worked(logIdsGroup.size());
		});

		// The cached list then drops every requested id, whether or not its group was sent to the
		// server.
		List<DebugLog> cachedLogs = getCachedLogs(connection).stream().filter(log -> !logIds.contains(log.getId()))
				.collect(Collectors.toList());
		setCachedLogs(connection, cachedLogs);
	}

	public List<DebugLog> fetchLogs(SalesforceConnection connection, boolean queryServer, boolean forceFullRefresh,
			IProgressMonitor monitor) {
		// With queryServer false, a cached list is returned as is. With queryServer true, the server is
		// always queried.
		List<DebugLog> cachedLogs = (List<DebugLog>) connection.getCacheRegistry().getValue("debugLogs");
		if (cachedLogs != null && !queryServer)
			return cachedLogs;
		String query = "select Application, DurationMilliseconds, Id, Location, LogLength, LogUser.Name, LogUserId, Operation, Request, StartTime, Status from ApexLog";
		// Incremental mode fetches only logs whose StartTime is at or after the last refresh.
		// Those rows replace any cached entries with the same id and are appended to the cached list.
		if (getLastRefreshTime(connection) != null && !forceFullRefresh) {
			// TypeUtils.toString formats the stored time for the where clause.
			query += " where starttime >= " + TypeUtils.toString(getLastRefreshTime(connection));
		}
		// The new refresh time is taken before the query runs, so logs that start while it runs
		// also fall inside the next incremental window.
		setLastRefreshTime(connection, ZonedDateTime.now());
		cachedLogs = getCachedLogs(connection);
		// A full refresh starts from an empty list, so logs gone from the server drop out of the
		// cache.
		if (cachedLogs == null || forceFullRefresh) {
			cachedLogs = new ArrayList<>();
		}
		List<DebugLog> fetchedLogs = connection.fetchAllRows(new SoqlQueryState(connection, query), monitor).getRecords()
				.stream().map(this::toDebugLog).collect(Collectors.toList());
		List<String> fetchedIds = fetchedLogs.stream().map(DebugLog::getId).collect(Collectors.toList());
		// Example: cached ids A and B with fetched ids B and C leave A, then append B and C, so B
		// holds its freshly fetched values.
		cachedLogs.removeIf(log -> fetchedIds.contains(log.getId()));
		cachedLogs.addAll(fetchedLogs);
		setCachedLogs(connection, cachedLogs);
		return cachedLogs;
	}

	/**
	 * Downloads the body through downloadTraceLog only when the cache file does not exist yet;
	 * clearCache deletes that file so the next call downloads again.
	 */
	public File getLogFileById(SalesforceConnection conn, String logId) {

		File cache = new File(getLogFilePath(conn, logId));

		if (cache.exists())
			return cache;

		Dtils.writeFile(cache, conn.downloadTraceLog(logId));
		System.out.println("Returning debug file " + cache);
		return cache;
	}

	private String getLogFilePath(SalesforceConnection conn, String logId) {
		return WorkspaceManager.instance.getCacheDir(conn) + "/debug-logs/apex-" + logId + ".log";
	}

	/**
	 * Maps the queried ApexLog columns onto a DebugLog; LogUser.Name is read through the parent
	 * relationship and LogLength is widened from an integer to a long.
	 */
	public DebugLog toDebugLog(SfdcRecord l) {
		DebugLog log = new DebugLog();
		log.setApplication(l.getString("Application"));
		log.setDuration(l.getInteger("DurationMilliseconds"));
		log.setId(l.getString("Id"));
		log.setLocation(l.getString("Location"));
		log.setLogLength(l.getInteger("LogLength").longValue());
		log.setOperation(l.getString("Operation"));
		log.setRequest(l.getString("Request"));
		log.setStartTime(l.getDatetime("StartTime"));
		log.setStatus(l.getString("Status"));
		log.setUserId(l.getString("LogUserId"));
		log.setUserName(l.getParentValueString("LogUser.Name"));
		return log;
	}

	public void clearCache(SalesforceConnection conn, String logId) {
		File cache = new File(getLogFilePath(conn, logId));
		if (cache.exists()) {
			logger.warn("Clearing debug log cache file " + cache.getAbsolutePath());
			Utils.deleteFile(cache);
		}
	}

	public void openStreamingEditor(SalesforceConnection conn) {
		Utils.executeCommandWithData("com.raldefen.realfire.ui.editor.debuglogeditor.DebugLogStreamingEditor",
				new DebugLogStreamingAction(conn));
	}

	/**
	 * Same "debugLogs" registry key that fetchLogs reads directly when queryServer is false.
	 */
	private List<DebugLog> getCachedLogs(SalesforceConnection connection) {
		return (List<DebugLog>) connection.getCacheRegistry().getValue("debugLogs");
	}

	private void setCachedLogs(SalesforceConnection connection, List<DebugLog> logs) {
		connection.getCacheRegistry().setValue("debugLogs", logs);
	}

	/**
	 * Null means the next fetch has no time filter and so reads every log.
	 */
	private ZonedDateTime getLastRefreshTime(SalesforceConnection connection) {
		return (ZonedDateTime) connection.getCacheRegistry().getValue("debugLogsLastRefreshTime");
	}

	private void setLastRefreshTime(SalesforceConnection connection, ZonedDateTime time) {
		connection.getCacheRegistry().setValue("debugLogsLastRefreshTime", time);
	}

	public void deleteAllLogs(SalesforceConnection connection, IProgressMonitor monitor) {
		// The forced full refresh makes the deletion cover every log now on the server, not only
		// those already cached.
		deleteLogs(connection, fetchLogs(connection, true, true, monitor), monitor);
	}

	private void deleteLogs(SalesforceConnection conn, List<DebugLog> logs, IProgressMonitor monitor) {
		logger.info("[" + conn.getName() + "] Deleting " + logs.size() + " debug logs...");
		monitor.beginTask("", logs.size());
		Lists.partition(logs, 200).forEach(logsGroup -> {
			int count = logsGroup.size();
			if (monitor.isCanceled())
				return;
			conn.deleteRecords(new SfdcRecordSet(conn.getObjectDetailsCached("ApexLog", monitor),
					logsGroup.stream().map(log -> new SfdcRecord().setId(log.getId())).collect(Collectors.toList())),
					monitor);
			monitor.worked(count);
		});
		// Clearing the refresh time and re-fetching in full rebuilds the cache from the server
		// before listeners are told the server logs changed.
		setLastRefreshTime(conn, null);
		fetchLogs(conn, true, true, monitor);
		EventService.INSTANCE.publish(EventType.DebugLogs_ServerLogsUpdated, conn);
	}

	public void deleteLogsOlderThan(SalesforceConnection connection, int days, IProgressMonitor monitor) {
		// Strictly greater, so a log whose daysFromNow value equals days is kept; with days 7, a
		// value of 8 is deleted.
		deleteLogs(connection,
				fetchLogs(connection, true, true, monitor).stream()
						.filter(l -> Utils.daysFromNow(l.getStartTime()) > days).collect(Collectors.toList()),
				monitor);
	}

}
