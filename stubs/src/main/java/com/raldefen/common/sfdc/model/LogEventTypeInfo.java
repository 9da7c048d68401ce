// Stand-in for the maker's Salesforce library (com.raldefen.common.sfdc), written from its callers in this project.
package com.raldefen.common.sfdc.model;

/** What a debug log event type means, its category and the level at which it is logged. */
public class LogEventTypeInfo {
	private String type;
	private String category;
	private String levelLogged;
	private String description;

	public LogEventTypeInfo(String type, String category, String levelLogged, String description) {
		this.type = type;
		this.category = category;
		this.levelLogged = levelLogged;
		this.description = description;
	}

	public String getType() {
		return type;
	}

	public String getCategory() {
		return category;
	}

	public String getLevelLogged() {
		return levelLogged;
	}

	public String getDescription() {
		return description;
	}

	public String getTooltipString() {
		return description + " (" + category + ", logged at " + levelLogged + ")";
	}
}
