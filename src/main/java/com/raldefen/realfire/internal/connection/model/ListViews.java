package com.raldefen.realfire.internal.connection.model;

import com.raldefen.realfire.internal.connection.SalesforceConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * All list views of one sobject on one connection.
 */
public class ListViews {

	private List<ListView> listViews = new ArrayList<>();
	private SalesforceConnection connection;

	public SalesforceConnection getConnection() {
		return connection;
	}

	public ListViews setConnection(SalesforceConnection connection) {
		this.connection = connection;
		return this;
	}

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
