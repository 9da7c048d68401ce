package com.raldefen.realfire.internal.connection;

import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.SobjectsList;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

/**
 * Object summaries of a connection that is not connected, read from the objects list saved in the
 * workspace. The list is read once and kept until reset.
 */
public class SobjectSummaryProvider {
	private SalesforceConnection connection;
	private SobjectsList list;

	public SobjectSummaryProvider(SalesforceConnection connection) {
		this.connection = connection;
	}

	/**
	 * Null when no list is saved or it has no object of that name (ignoring case).
	 */
	public synchronized SobjectSummary findSobjectSummary(String name) {
		if (list == null) {
			list = WorkspaceManager.instance.readSobjectsList(connection).orElse(null);
		}
		if (list == null || list.getSobjects() == null)
			return null;
		return list.getSobjects().stream().filter(s -> s.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
	}

	public synchronized void reset() {
		list = null;
	}
}
