/*
 * Holds the custom urls in a mutable list that getEntries exposes directly; addEntry and delete
 * change it in place and return this for chaining.
 */
package com.raldefen.realfire.internal.urls.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's custom urls as stored in the workspace.
 */
public class UrlEntries {

	private List<UrlEntry> entries = new ArrayList<>();

	public List<UrlEntry> getEntries() {
		return entries;
	}

	public void setEntries(List<UrlEntry> entries) {
		this.entries = entries;
	}

	public UrlEntries addEntry(UrlEntry entry) {
		entries.add(entry);
		return this;
	}

	public UrlEntries delete(List<UrlEntry> toDelete) {
		// List.removeAll matches by equals and drops every occurrence of each listed entry.
		entries.removeAll(toDelete);
		return this;
	}
}
