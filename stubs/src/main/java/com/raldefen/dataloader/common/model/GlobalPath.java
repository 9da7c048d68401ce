// Stand-in for the maker's data-loader library (com.raldefen.dataloader), written from its callers in this project.
package com.raldefen.dataloader.common.model;

/** A file system or Google Drive path; Drive paths name their data account. */
public class GlobalPath {

	private GlobalPathType type;
	private String path;
	private String accountName;
	private String accountId;

	public GlobalPathType getType() {
		return type;
	}

	public void setType(GlobalPathType type) {
		this.type = type;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
}
