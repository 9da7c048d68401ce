// Stand-in for the maker's data-loader library (com.raldefen.dataloader), written from its callers in this project.
package com.raldefen.dataloader.common.notification.slack;

import com.raldefen.dataloader.common.notification.slack.model.SlackAttachment;
import com.raldefen.dataloader.common.notification.slack.model.SlackRequest;
import com.raldefen.dataloader.common.restclient.RestClientOptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts messages to Slack webhooks. Slack is an outside service: this stand-in checks the request
 * and writes it to the log instead of posting it.
 */
public class SlackService {

	private static final Logger log = LoggerFactory.getLogger(SlackService.class);

	public SlackService(RestClientOptions options) {
	}

	public void sendMessage(String webhookUrl, SlackRequest request) {
		if (webhookUrl == null || webhookUrl.isBlank()) {
			throw new IllegalArgumentException("Slack webhook url is blank");
		}
		StringBuilder sb = new StringBuilder(String.valueOf(request.getText()));
		for (SlackAttachment a : request.getAttachments()) {
			sb.append("\n[").append(a.getColor()).append("] ").append(a.getFields());
		}
		log.info("Slack message (not posted) for webhook {}: {}", webhookUrl, sb);
	}
}
