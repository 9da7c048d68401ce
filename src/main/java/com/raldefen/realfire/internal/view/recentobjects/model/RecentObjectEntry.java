/*
 * A plain bean for one recent-object entry, whose setters return the entry itself so the store can
 * build it in one chained expression. The connection id is what lookups and duplicate checks match
 * on, while the connection name and object label are display text copied when the entry was added.
 */
package com.raldefen.realfire.internal.view.recentobjects.model;

/**
 * An object recently opened in a connection.
 */
public class RecentObjectEntry {

	private String connectionId;
	private String connectionName;
	private String sobjectName;
	private String sobjectLabel;

	public String getConnectionId() {
		return connectionId;
	}

	public RecentObjectEntry setConnectionId(String connectionId) {
		this.connectionId = connectionId;
		return this;
	}

	public String getConnectionName() {
		return connectionName;
	}

	public RecentObjectEntry setConnectionName(String connectionName) {
		this.connectionName = connectionName;
		return this;
	}

	public String getSobjectName() {
		return sobjectName;
	}

	public RecentObjectEntry setSobjectName(String sobjectName) {
		this.sobjectName = sobjectName;
		return this;
	}

	public String getSobjectLabel() {
		return sobjectLabel;
	}

	public RecentObjectEntry setSobjectLabel(String sobjectLabel) {
		this.sobjectLabel = sobjectLabel;
		return this;
	}
}
