package com.raldefen.realfire.internal.view.explorer.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

import java.util.List;

/**
 * A node of the metadata part of a connection, named by its path under the connection's
 * metadata folder, e.g. "classes" or "classes/Foo.cls".
 */
public abstract class ExplorerMetadataBase extends ExplorerBase {

	protected final String fileName;
	protected boolean forceRefresh;

	protected ExplorerMetadataBase(ExplorerBase parent, SalesforceConnection connection, String fileName) {
		super(parent, connection);
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	@Override
	public String getName() {
		return Dtils.isBlank(fileName) ? "" : fileName.substring(fileName.lastIndexOf('/') + 1);
	}

	@Override
	protected String getImageId() {
		return "icons2/xml.png";
	}

	@Override
	public String getSearchKey() {
		return fileName;
	}

	public boolean isFolder() {
		return hasChildren();
	}

	public void setForceRefresh(boolean forceRefresh) {
		this.forceRefresh = forceRefresh;
	}

	/**
	 * The list requests that reload this node's components; null when it has none.
	 */
	public List<MetadataListReq> getMetadataListReqs() {
		return null;
	}

	/**
	 * The node's path on disk.
	 */
	public String getWorkspaceFile() {
		return connection.getExplorer().resolveMetadataPath(fileName);
	}
}
