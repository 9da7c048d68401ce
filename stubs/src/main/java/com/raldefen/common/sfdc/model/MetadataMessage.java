// Stand-in for the maker's Salesforce library (com.raldefen.common.sfdc), written from its callers in this project.
package com.raldefen.common.sfdc.model;

/** A problem the metadata API reported for a file. */
public class MetadataMessage {
	private final String fileName;
	private final String problem;

	public MetadataMessage(String fileName, String problem) {
		this.fileName = fileName;
		this.problem = problem;
	}

	@Override
	public String toString() {
		return fileName + ": " + problem;
	}
}
