// Stand-in for the maker's Salesforce library (com.raldefen.common.sfdc), written from its callers in this project.
package com.raldefen.common.sfdc.model;

/** Options of a retrieve into a local folder. */
public class RetrieveOptions {
	/** Whether the target folder is emptied before the retrieved files are written. */
	private boolean emptyTargetDir;

	public boolean isEmptyTargetDir() {
		return emptyTargetDir;
	}

	public void setEmptyTargetDir(boolean emptyTargetDir) {
		this.emptyTargetDir = emptyTargetDir;
	}
}
