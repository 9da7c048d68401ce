/*
 * Settings that decide which sobjects the objects group shows: four category switches and a list
 * of object names to hide. isVisible applies them in that order, and cleanup normalises the name
 * list. The getters and setters expose every field for storing it as JSON.
 */
package com.raldefen.realfire.internal.view.explorer.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Which objects the explorer lists. Kept as JSON in the preferences.
 */
public class ExplorerObjectFilters {

	/**
	 * By default history and sharing objects are shown while change event and tag objects are
	 * hidden, and no names are hidden.
	 */
	private boolean hideHistory = false;
	private boolean hideSharing = false;
	private boolean hideChangeEvents = true;
	private boolean hideTags = true;
	private List<String> hiddenObjects = new ArrayList<>();

	public boolean isVisible(SobjectSummary so) {
		// An object is hidden as soon as any enabled category matches it, before the name list is
		// consulted.
		if ((hideHistory && so.isHistoryObject()) || (hideSharing && so.isSharingObject())
				|| (hideChangeEvents && so.isChangeEventObject()) || (hideTags && so.isTagObject())) {
			return false;
		}
		// A null list hides nothing; otherwise names compare ignoring case, so an entry "account"
		// hides Account.
		return hiddenObjects == null || !Dtils.containsIgnoreCase(hiddenObjects, so.getName());
	}

	/**
	 * Trims the hidden names and drops blanks and duplicates.
	 */
	public void cleanup() {
		// A null list becomes empty. Blank names are dropped before trimming, and duplicates are
		// removed ignoring case, so [" Foo", "foo", ""] leaves a single entry.
		hiddenObjects = Dtils.dedupeIgnoreCase(hiddenObjects == null ? new ArrayList<>()
				: hiddenObjects.stream().filter(n -> !Dtils.isBlank(n)).map(String::trim).collect(Collectors.toList()));
	}

	public boolean isHideHistory() {
		return hideHistory;
	}

	public void setHideHistory(boolean hideHistory) {
		this.hideHistory = hideHistory;
	}

	public boolean isHideSharing() {
		return hideSharing;
	}

	public void setHideSharing(boolean hideSharing) {
		this.hideSharing = hideSharing;
	}

	public boolean isHideChangeEvents() {
		return hideChangeEvents;
	}

	public void setHideChangeEvents(boolean hideChangeEvents) {
		this.hideChangeEvents = hideChangeEvents;
	}

	public boolean isHideTags() {
		return hideTags;
	}

	public void setHideTags(boolean hideTags) {
		this.hideTags = hideTags;
	}

	public List<String> getHiddenObjects() {
		return hiddenObjects;
	}

	public void setHiddenObjects(List<String> hiddenObjects) {
		this.hiddenObjects = hiddenObjects;
	}
}
