/*
 * Holds OrgLimitEntry values for one Salesforce connection. The entry list starts empty and add
 * appends to it. setEntries swaps in the caller's list, and later adds then modify that same list.
 * Setters return this so calls can be chained.
 */
package com.raldefen.realfire.internal.connection.model;

import com.raldefen.realfire.internal.connection.SalesforceConnection;

import java.util.ArrayList;
import java.util.List;

public class OrgLimits {
	private SalesforceConnection connection;
	private List<OrgLimitEntry> entries = new ArrayList<>();

	public List<OrgLimitEntry> getEntries() {
		return entries;
	}

	public OrgLimits setEntries(List<OrgLimitEntry> limits) {
		this.entries = limits;
		return this;
	}

	public SalesforceConnection getConnection() {
		return connection;
	}

	public OrgLimits setConnection(SalesforceConnection connection) {
		this.connection = connection;
		return this;
	}

	public OrgLimits add(OrgLimitEntry limitEntry) {
		this.entries.add(limitEntry);
		return this;
	}
}
