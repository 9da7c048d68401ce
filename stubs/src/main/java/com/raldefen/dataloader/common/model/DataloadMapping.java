// Stand-in for the maker's data-loader library (com.raldefen.dataloader), written from its callers in this project.
package com.raldefen.dataloader.common.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;

/** Field mapping of a step: ordered entries from input fields to output fields. */
public class DataloadMapping {

	private List<DataloadMappingEntry> entries = new ArrayList<>();

	public List<DataloadMappingEntry> getEntries() {
		return entries;
	}

	public void setEntries(List<DataloadMappingEntry> entries) {
		this.entries = entries == null ? new ArrayList<>() : new ArrayList<>(entries);
	}

	/** Calls the action with each entry's zero-based position. */
	public void forEachEntry(BiConsumer<Integer, DataloadMappingEntry> action) {
		for (int i = 0; i < entries.size(); i++) {
			action.accept(i, entries.get(i));
		}
	}

	public void addEntry(DataloadMappingEntry entry) {
		entries.add(entry);
	}

	public void delete(DataloadMappingEntry entry) {
		entries.remove(entry);
	}

	public void deleteAll() {
		entries.clear();
	}

	/** Sorts by order (entries without one last, ties keep their place) and renumbers from 1. */
	public void resetOrdersAndSort() {
		entries.sort(Comparator.comparing(DataloadMappingEntry::getOrder, Comparator.nullsLast(Comparator.naturalOrder())));
		for (int i = 0; i < entries.size(); i++) {
			entries.get(i).setOrder(i + 1);
		}
	}
}
