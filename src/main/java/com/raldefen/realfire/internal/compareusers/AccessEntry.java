package com.raldefen.realfire.internal.compareusers;

import com.raldefen.realfire.internal.compareusers.model.CompareUsersBaseAccess;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

/**
 * The value of one item for one user: a User field value, or the access the user's Profile and
 * Permission Sets grant.
 */
public class AccessEntry {
	private final SalesforceConnection connection;
	private final String id;
	private final String name;
	private final Object value;

	public AccessEntry(SalesforceConnection connection, String id, String name, Object value) {
		this.connection = connection;
		this.id = id;
		this.name = name;
		this.value = value;
	}

	/**
	 * connectionId-userId-itemName, as UserPermissionMatrix.buildKey makes it.
	 */
	public String getKey() {
		return connection.getId() + "-" + id + "-" + name;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * The access letters of a granted access, "A" for a granted assignment, "" for none, or the
	 * field value as text.
	 */
	public String getAccess() {
		if (value instanceof CompareUsersBaseAccess)
			return ((CompareUsersBaseAccess) value).getAccess();
		if (value instanceof Boolean)
			return (Boolean) value ? "A" : "";
		return value == null ? "" : value.toString();
	}
}
