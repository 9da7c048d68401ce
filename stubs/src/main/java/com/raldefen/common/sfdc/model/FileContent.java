// Stand-in for the maker's Salesforce library (com.raldefen.common.sfdc), written from its callers in this project.
package com.raldefen.common.sfdc.model;

/** A file that a record field holds by reference: it is read from its folder when sent. */
public class FileContent {
	private String folder;
	private String name;

	public String getFolder() {
		return folder;
	}

	public FileContent setFolder(String folder) {
		this.folder = folder;
		return this;
	}

	public String getName() {
		return name;
	}

	public FileContent setName(String name) {
		this.name = name;
		return this;
	}
}
