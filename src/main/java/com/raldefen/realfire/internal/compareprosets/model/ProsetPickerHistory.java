package com.raldefen.realfire.internal.compareprosets.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The latest proset selections, newest first. Picking the same prosets again moves that
 * selection to the top.
 */
@Getter
@Setter
public class ProsetPickerHistory {
	private static final int MAX_SELECTIONS = 10;

	private List<ProsetPickerSelection> selections = new ArrayList<>();

	public void add(List<ProsetPickerEntry> entries) {
		ProsetPickerSelection selection = new ProsetPickerSelection();
		selection.setEntries(new ArrayList<>(entries));
		String key = selection.key();
		selections.removeIf(item -> item.key().equals(key));
		selections.add(0, selection);
		while (selections.size() > MAX_SELECTIONS) {
			selections.remove(selections.size() - 1);
		}
	}

	public void clear() {
		selections.clear();
	}
}
