/*
 * Keeps a saved, most-recent-first list of objects opened per connection. The list is read lazily
 * from a JSON file in the workspace's metadata folder on first use and rewritten whole after each
 * change. add drops any older entry for the same connection and object, puts the new one in front
 * and trims the list to a hundred. Each write also publishes an update event so views can reload.
 * Reads hand back new filtered lists, and the shared list is touched only inside synchronized
 * methods.
 */
package com.raldefen.realfire.internal.view.recentobjects;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.event.EventService;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.view.recentobjects.model.RecentObjectEntry;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The objects opened last, newest first, kept in the workspace.
 */
public class RecentObjectsStore {

	public static final RecentObjectsStore INSTANCE = new RecentObjectsStore();

	private static final int MAX_ENTRIES = 100;

	private List<RecentObjectEntry> entries;

	private RecentObjectsStore() {
	}

	private String getFile() {
		return WorkspaceManager.instance.getWorkspaceDir() + "/.metadata/recent-objects.json";
	}

	/**
	 * Loads on the first call only; when the reader yields nothing the list starts empty. The
	 * array is wrapped in an ArrayList because the list from Arrays.asList is fixed in size, and
	 * add and removeIf change it.
	 */
	private synchronized List<RecentObjectEntry> entries() {
		if (entries == null) {
			entries = new ArrayList<>(Arrays.asList(JsonMapper.INSTANCE.readFile(getFile(), RecentObjectEntry[].class)
				.orElse(new RecentObjectEntry[0])));
		}
		return entries;
	}

	public synchronized void add(String connectionId, String sobjectName) {
		SalesforceConnection conn = ConnectionService.INSTANCE.findById(connectionId);
		SobjectSummary so = conn == null ? null : conn.getSobjectSummary(sobjectName);
		List<RecentObjectEntry> list = entries();
		// The connection id must match exactly, but the object name is compared ignoring case, so
		// reopening "account" after "Account" replaces the old entry rather than adding a second
		// one.
		list.removeIf(e -> connectionId.equals(e.getConnectionId()) && sobjectName.equalsIgnoreCase(e.getSobjectName()));
		list.add(0, new RecentObjectEntry().setConnectionId(connectionId)
			.setConnectionName(conn == null ? null : conn.getName())
			.setSobjectName(sobjectName)
			.setSobjectLabel(so == null ? sobjectName : so.getLabel()));
		// Drops the oldest entries from the end until at most MAX_ENTRIES remain.
		while (list.size() > MAX_ENTRIES) {
			list.remove(list.size() - 1);
		}
		save();
	}

	/**
	 * The entries of one connection, or of all when connectionId is null.
	 */
	public synchronized List<RecentObjectEntry> getRecentEntries(String connectionId) {
		return entries().stream().filter(e -> connectionId == null || connectionId.equals(e.getConnectionId()))
			.collect(Collectors.toList());
	}

	public List<RecentObjectEntry> getRecent(String connectionId, int limit) {
		return getRecentEntries(connectionId).stream().limit(limit).collect(Collectors.toList());
	}

	public synchronized void renameConnection(String oldName, String newName) {
		entries().stream().filter(e -> oldName != null && oldName.equals(e.getConnectionName()))
			.forEach(e -> e.setConnectionName(newName));
		save();
	}

	/**
	 * Writes the field directly; every caller has loaded it through entries() first.
	 */
	private void save() {
		JsonMapper.INSTANCE.writeFile(getFile(), entries);
		EventService.INSTANCE.publish(EventType.RecentObjects_Updated);
	}
}
