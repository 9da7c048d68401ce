// Stand-in for the maker's data-loader library (com.raldefen.dataloader), written from its callers in this project.
package com.raldefen.dataloader.common.notification.slack.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A coloured block of title/value fields in a Slack message. */
public class SlackAttachment {

	private String color;
	private final List<Map<String, Object>> fields = new ArrayList<>();

	public String getColor() {
		return color;
	}

	public List<Map<String, Object>> getFields() {
		return fields;
	}

	public void setColorSuccess() {
		color = "good";
	}

	public void setColorWarning() {
		color = "warning";
	}

	public void setColorError() {
		color = "danger";
	}

	public void addField(String title, String value) {
		fields.add(Map.of("title", title, "value", value == null ? "" : value, "short", false));
	}
}
