/*
 * Describes a log-streaming target for one connection, taking its name and tooltip from the
 * connection's name. Equality and hash code use only the connection id captured at construction,
 * so two actions for the same connection id compare equal even when they hold different connection
 * objects.
 */
package com.raldefen.realfire.internal.debuglogs;

import com.raldefen.realfire.internal.common.AbstractAction;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

public class DebugLogStreamingAction extends AbstractAction {

	private SalesforceConnection connection;
	/**
	 * Copied once in the constructor; equals and hashCode use it and ignore the connection object.
	 */
	private String connectionId;

	public DebugLogStreamingAction(SalesforceConnection connection) {
		this.connection = connection;
		connectionId = connection.getId();
	}

	@Override
	public String getName() {
		return "Log Streaming - " + connection.getName();
	}

	@Override
	public String getToolTipText() {
		return "Log Streaming - " + connection.getName();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((connectionId == null) ? 0 : connectionId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DebugLogStreamingAction other = (DebugLogStreamingAction) obj;
		if (connectionId == null) {
			if (other.connectionId != null)
				return false;
		} else if (!connectionId.equals(other.connectionId))
			return false;
		return true;
	}

	public SalesforceConnection getConnection() {
		return connection;
	}

}
