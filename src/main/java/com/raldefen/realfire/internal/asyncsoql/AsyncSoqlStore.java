/*
 * Holds the saved async SOQL entries as a single shared instance, loaded from the workspace's
 * async SOQL JSON path when the class initialises. Each change writes the whole content back to
 * that path and publishes AsyncSoql_Refreshed so listeners can reload. refreshRunStatuses asks
 * each entry's connection for its async SOQL jobs and copies their status onto matching runs.
 */
package com.raldefen.realfire.internal.asyncsoql;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.asyncsoql.model.AsyncSoql;
import com.raldefen.realfire.internal.asyncsoql.model.AsyncSoqlContent;
import com.raldefen.realfire.internal.asyncsoql.model.AsyncSoqlEntry;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.event.EventService;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public class AsyncSoqlStore {

	public static AsyncSoqlStore instance = new AsyncSoqlStore();

	/**
	 * Replaced by the constructor with whatever the workspace read returns.
	 */
	private AsyncSoqlContent content = new AsyncSoqlContent();
	private WorkspaceManager workspace = WorkspaceManager.instance;

	private AsyncSoqlStore() {
		content = workspace.readJsonOrNew(workspace.getAsyncSoqlsPath(), AsyncSoqlContent.class);
	}

	public void addEntry(AsyncSoqlEntry e) {
		content.add(e);
		persistAndNotify();
	}

	private void persistAndNotify() {
		saveContent();
		EventService.INSTANCE.publish(EventType.AsyncSoql_Refreshed);
	}

	private void saveContent() {
		workspace.writeJson(workspace.getAsyncSoqlsPath(), content);
	}

	public List<AsyncSoqlEntry> getEntries() {
		return content.getEntries();
	}

	public void addRun(AsyncSoqlEntry entry, AsyncSoql run) {
		entry.addRun(run);
		persistAndNotify();
	}

	public void deleteEntries(List<AsyncSoqlEntry> items) {
		content.delete(items);
		persistAndNotify();
	}

	/**
	 * Callers change the entry in place; this only saves and notifies.
	 */
	public void updateEntry(AsyncSoqlEntry asyncSoqlEntry) {
		persistAndNotify();
	}

	/**
	 * Status is compared without case against New, Scheduled and Running.
	 */
	public boolean hasActiveRuns(AsyncSoqlEntry entry) {
		return entry.getRuns().stream()
				.filter(r -> Dtils.containsIgnoreCase(Dtils.listOf("New", "Scheduled", "Running"), r.getStatus()))
				.findAny().isPresent();
	}

	public void refreshRunStatuses(IProgressMonitor monitor) {
		// Entries with no active run, or whose connection name finds no connection, are skipped;
		// otherwise one job list is fetched per entry.
		for (AsyncSoqlEntry entry : getEntries()) {
			if (!hasActiveRuns(entry))
				continue;

			SalesforceConnection conn = ConnectionService.INSTANCE.findByName(entry.getConnName());
			if (conn == null)
				continue;
			Map<String, AsyncSoql> executions = Dtils.toMap(conn.getAsyncSoqlJobs(monitor), e -> e.getJobId());
			entry.getRuns().forEach(r -> {
				// Only runs whose job id appears in the fetched jobs are updated; this method
				// neither saves nor publishes an event.
				if (executions.containsKey(r.getJobId())) {
					AsyncSoql exec = executions.get(r.getJobId());
					r.setStatus(exec.getStatus());
					r.setMessage(exec.getMessage());
					r.setExecutedAsyncSoql(exec);
				}
			});
		}
	}

	public AsyncSoqlEntry findById(String id) {
		// Id match ignores case; returns null when no entry matches.
		return content.getEntries().stream().filter(e -> e.getAsyncSoqlId().equalsIgnoreCase(id)).findFirst()
				.orElse(null);
	}
}
