// Stand-in for the maker's Salesforce library (com.raldefen.common.sfdc), written from its callers in this project.
package com.raldefen.common.sfdc.model;

import java.util.ArrayList;
import java.util.List;

import com.raldefen.common.sfdc.SfdcConn;

/** The components a set of list requests gave, and the connection they came from. */
public class MetadataListResult {
	private List<MetadataResource> components = new ArrayList<>();
	private SfdcConn connection;

	public List<MetadataResource> getComponents() {
		return components;
	}

	public void setComponents(List<MetadataResource> components) {
		this.components = components;
	}

	public void addAll(List<MetadataResource> resources) {
		components.addAll(resources);
	}

	public SfdcConn getConnection() {
		return connection;
	}

	public void setConnection(SfdcConn connection) {
		this.connection = connection;
	}
}
