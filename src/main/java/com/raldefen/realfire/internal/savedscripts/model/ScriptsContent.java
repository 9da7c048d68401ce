/*
 * Root object of the saved scripts JSON, holding the list of scripts.
 */
package com.raldefen.realfire.internal.savedscripts.model;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The Saved Scripts persisted as JSON in the workspace.
 */
public class ScriptsContent implements JsonSerializable {

	private List<SavedScript> items = new ArrayList<>();

	public List<SavedScript> getItems() {
		return items;
	}

	public ScriptsContent setItems(List<SavedScript> items) {
		// Copies the given list, so the content keeps its own list apart from the caller's.
		this.items = new ArrayList<>(Utils.nonNullList(items));
		return this;
	}
}
