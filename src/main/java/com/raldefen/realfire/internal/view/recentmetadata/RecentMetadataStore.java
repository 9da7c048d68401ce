/*
 * Keeps a newest-first list of opened metadata files per connection. The list is loaded lazily
 * from a JSON file under the workspace's .metadata folder and rewritten in full on each add. The
 * single INSTANCE guards the list with its own monitor, and getRecent works on the fresh list that
 * getRecentEntries collects.
 */
package com.raldefen.realfire.internal.view.recentmetadata;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.realfire.internal.view.recentmetadata.model.RecentMetadataEntry;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The metadata files opened last, newest first, kept in the workspace.
 */
public class RecentMetadataStore {

	public static final RecentMetadataStore INSTANCE = new RecentMetadataStore();

	private static final int MAX_ENTRIES = 100;

	private List<RecentMetadataEntry> entries;

	private RecentMetadataStore() {
	}

	private String getFile() {
		return WorkspaceManager.instance.getWorkspaceDir() + "/.metadata/recent-metadata.json";
	}

	private synchronized List<RecentMetadataEntry> entries() {
		if (entries == null) {
			// When readFile yields nothing, the list starts empty. The ArrayList wrap makes it
			// modifiable, since Arrays.asList is fixed-size.
			entries = new ArrayList<>(Arrays.asList(JsonMapper.INSTANCE.readFile(getFile(), RecentMetadataEntry[].class)
				.orElse(new RecentMetadataEntry[0])));
		}
		return entries;
	}

	public synchronized void add(String connectionId, String fileName) {
		List<RecentMetadataEntry> list = entries();
		// Dropping an earlier entry for the same connection and file (file name ignoring case)
		// before inserting at the front moves a reopened file to the top instead of duplicating
		// it.
		list.removeIf(e -> connectionId.equals(e.getConnectionId()) && fileName.equalsIgnoreCase(e.getFileName()));
		list.add(0, new RecentMetadataEntry().setConnectionId(connectionId).setFileName(fileName));
		// Trims from the oldest end down to 100 entries, so a 101st distinct add drops the last
		// one.
		while (list.size() > MAX_ENTRIES) {
			list.remove(list.size() - 1);
		}
		JsonMapper.INSTANCE.writeFile(getFile(), list);
	}

	/**
	 * The entries of one connection, or of all when connectionId is null.
	 */
	public synchronized List<RecentMetadataEntry> getRecentEntries(String connectionId) {
		return entries().stream().filter(e -> connectionId == null || connectionId.equals(e.getConnectionId()))
			.collect(Collectors.toList());
	}

	public List<RecentMetadataEntry> getRecent(String connectionId, int limit) {
		return getRecentEntries(connectionId).stream().limit(limit).collect(Collectors.toList());
	}
}
