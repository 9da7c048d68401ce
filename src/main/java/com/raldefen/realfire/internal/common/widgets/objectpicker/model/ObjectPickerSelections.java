package com.raldefen.realfire.internal.common.widgets.objectpicker.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored picker history, newest first. Adding a selection that is already there moves it to
 * the front; the oldest entries go past MAX_ENTRIES.
 */
public class ObjectPickerSelections {

	private static final int MAX_ENTRIES = 20;

	private List<ObjectPickerEntry> selections = new ArrayList<>();

	public List<ObjectPickerEntry> getSelections() {
		return selections;
	}

	public void setSelections(List<ObjectPickerEntry> selections) {
		this.selections = selections;
	}

	public void add(List<String> sobjects) {
		selections.removeIf(e -> e.getSobjects().equals(sobjects));
		selections.add(0, new ObjectPickerEntry(sobjects));
		while (selections.size() > MAX_ENTRIES) {
			selections.remove(selections.size() - 1);
		}
	}

	public void clear() {
		selections.clear();
	}
}
