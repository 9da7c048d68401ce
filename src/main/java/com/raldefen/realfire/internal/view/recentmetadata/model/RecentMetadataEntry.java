/*
 * Stores one recent-file record as a connection id and a file name. The setters return this, so an
 * entry can be built in one chained expression, as RecentMetadataStore.add does.
 */
package com.raldefen.realfire.internal.view.recentmetadata.model;

/**
 * A metadata file recently opened in a connection, e.g. "classes/Foo.cls".
 */
public class RecentMetadataEntry {

	private String connectionId;
	private String fileName;

	public String getConnectionId() {
		return connectionId;
	}

	public RecentMetadataEntry setConnectionId(String connectionId) {
		this.connectionId = connectionId;
		return this;
	}

	public String getFileName() {
		return fileName;
	}

	public RecentMetadataEntry setFileName(String fileName) {
		this.fileName = fileName;
		return this;
	}
}
