// Stand-in for the maker's data-loader library (com.raldefen.dataloader), written from its callers in this project.
package com.raldefen.dataloader.common.notification.slack.model;

import java.util.ArrayList;
import java.util.List;

/** A Slack webhook message: text plus attachments. */
public class SlackRequest {

	private String text;
	private final List<SlackAttachment> attachments = new ArrayList<>();

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public List<SlackAttachment> getAttachments() {
		return attachments;
	}

	/** Adds a new attachment to the message and returns it. */
	public SlackAttachment newAttachment() {
		SlackAttachment a = new SlackAttachment();
		attachments.add(a);
		return a;
	}
}
