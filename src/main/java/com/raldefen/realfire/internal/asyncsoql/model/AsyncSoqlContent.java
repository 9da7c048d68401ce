/*
 * Mutable holder of saved async SOQL entries: add appends, and delete removes every entry equal to
 * any of the given items.
 */
package com.raldefen.realfire.internal.asyncsoql.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The saved async SOQL entries.
 */
@Getter
@Setter
public class AsyncSoqlContent {
	private List<AsyncSoqlEntry> entries = new ArrayList<>();

	public void add(AsyncSoqlEntry entry) {
		entries.add(entry);
	}

	public void delete(List<AsyncSoqlEntry> items) {
		entries.removeAll(items);
	}
}
