package com.raldefen.realfire.internal.connection.model;

import java.util.ArrayList;
import java.util.List;

/**
 * All list views of one sobject.
 */
public class ListViews {

	private List<ListView> listViews = new ArrayList<>();

	public List<ListView> getListViews() {
		return listViews;
	}

	/**
	 * True when every view belongs to the given sobject (an empty list belongs to any).
	 */
	public boolean isForSobject(String sobjectName) {
		return listViews.stream().allMatch(v -> v.getSobjectType() == null || v.getSobjectType().equalsIgnoreCase(sobjectName));
	}
}
