/*
 * Keeps the url entries as a singleton, loaded once from the workspace path, and answers queries
 * over them. Sobject lookups filter the entries on every call, while the connection list is built
 * lazily and kept until the next save.
 */
package com.raldefen.realfire.internal.urls;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.urls.model.UrlEntries;
import com.raldefen.realfire.internal.urls.model.UrlEntry;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Persists the url entries in the workspace and caches the connection urls.
 */
public class UrlStore {
	private static WorkspaceManager workspace = WorkspaceManager.instance;
	/**
	 * Static fields initialise in textual order, so workspace and storageKey are set before
	 * INSTANCE's constructor reads them.
	 */
	private static String storageKey = workspace.getUrlsPath();

	public static UrlStore INSTANCE = new UrlStore();
	private UrlEntries entries = null;
	
	private List<UrlEntry> cachedConnectionUrls;
	
	private UrlStore() {
		entries = workspace.readJsonOrNew(storageKey, UrlEntries.class);
	}

	public UrlEntries getEntries() {
		return entries;
	}
	
	public void save(UrlEntries entries) {
		this.entries = entries;
		cachedConnectionUrls = null;
		workspace.writeJson(storageKey, entries);
	}
	
	public List<UrlEntry> findBySobject(String sobject) {
		// The sobject argument must not be null. Matching ignores case and skips entries with a
		// blank name or url.
		return entries.getEntries().stream()
		.filter(s -> Dtils.isNotBlank(s.getName()) && sobject.equalsIgnoreCase(s.getSobject()) && Dtils.isNotBlank(s.getUrl()))
		.collect(Collectors.toList());
	}
	
	public List<UrlEntry> getConnectionUrls() {
		if(cachedConnectionUrls == null) {
			cachedConnectionUrls = entries.getEntries().stream()
					.filter(s -> s.isConnUrl() && Dtils.isNotBlank(s.getName()) && Dtils.isNotBlank(s.getUrl()))
					.collect(Collectors.toList());
		}
		return cachedConnectionUrls;
	}
}
