// Stand-in for the maker's Salesforce library (com.raldefen.common.sfdc), written from its callers in this project.
package com.raldefen.common.sfdc.model;

import java.util.ArrayList;
import java.util.List;

import com.raldefen.common.core.model.Pair;

/** The files of a component as (name, content) items; content is a String, or byte[] for binaries. */
public class MetadataComponentContent {
	private List<Pair<String, Object>> items = new ArrayList<>();

	public List<Pair<String, Object>> getItems() {
		return items;
	}

	public MetadataComponentContent add(String name, Object content) {
		items.add(new Pair<>(name, content));
		return this;
	}
}
