// Stand-in for the maker's data-loader library (com.raldefen.dataloader), written from its callers in this project.
package com.raldefen.dataloader.common.model;

import org.apache.commons.lang3.StringUtils;

/** Where and when to send notifications. */
public class DataloadNotifications {

	private String emails;
	private String slack_webhook_url;
	private boolean notify_on_error;
	private boolean notify_on_completion;

	public String getEmails() {
		return emails;
	}

	public void setEmails(String emails) {
		this.emails = emails;
	}

	public String getSlack_webhook_url() {
		return slack_webhook_url;
	}

	public void setSlack_webhook_url(String slack_webhook_url) {
		this.slack_webhook_url = slack_webhook_url;
	}

	public boolean isNotify_on_error() {
		return notify_on_error;
	}

	public void setNotify_on_error(boolean notify_on_error) {
		this.notify_on_error = notify_on_error;
	}

	public boolean isNotify_on_completion() {
		return notify_on_completion;
	}

	public void setNotify_on_completion(boolean notify_on_completion) {
		this.notify_on_completion = notify_on_completion;
	}

	/** Blank recipients are taken from the defaults. */
	public void applyDefaults(DataloadNotifications defaults) {
		if (defaults == null) {
			return;
		}
		if (StringUtils.isBlank(emails)) {
			emails = defaults.emails;
		}
		if (StringUtils.isBlank(slack_webhook_url)) {
			slack_webhook_url = defaults.slack_webhook_url;
		}
	}
}
