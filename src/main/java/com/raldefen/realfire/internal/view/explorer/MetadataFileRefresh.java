package com.raldefen.realfire.internal.view.explorer;

import com.raldefen.realfire.internal.connection.SalesforceConnection;

import java.util.List;

/**
 * The data of a MetadataFile_Refreshed event: the metadata files of a connection that were read
 * again.
 */
public class MetadataFileRefresh {

	private SalesforceConnection connection;
	private List<String> fileNames;

	public SalesforceConnection getConnection() {
		return connection;
	}

	public void setConnection(SalesforceConnection connection) {
		this.connection = connection;
	}

	public List<String> getFileNames() {
		return fileNames;
	}

	public void setFileNames(List<String> fileNames) {
		this.fileNames = fileNames;
	}
}
