// Stand-in for the Salesforce tooling SOAP API's LogInfo (a category of the DebuggingHeader and its
// level), written from its callers.
package com.sforce.soap.tooling;

public class LogInfo {
	private LogCategory category;
	private LogCategoryLevel level;

	public LogCategory getCategory() {
		return category;
	}

	public void setCategory(LogCategory category) {
		this.category = category;
	}

	public LogCategoryLevel getLevel() {
		return level;
	}

	public void setLevel(LogCategoryLevel level) {
		this.level = level;
	}
}
