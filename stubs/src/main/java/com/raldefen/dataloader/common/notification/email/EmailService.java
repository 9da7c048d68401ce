// Stand-in for the maker's data-loader library (com.raldefen.dataloader), written from its callers in this project.
package com.raldefen.dataloader.common.notification.email;

import com.raldefen.dataloader.common.notification.email.model.SendEmailRequest;
import com.raldefen.dataloader.common.restclient.RestClientOptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends notification e-mails. Mail delivery is an outside service: this stand-in checks the
 * request and writes it to the log instead of sending it.
 */
public class EmailService {

	private static final Logger log = LoggerFactory.getLogger(EmailService.class);

	private final String serviceUrl;

	public EmailService(String serviceUrl, RestClientOptions options) {
		this.serviceUrl = serviceUrl;
	}

	public void sendEmail(SendEmailRequest request) {
		if (request.getTo() == null || request.getTo().isBlank()) {
			throw new IllegalArgumentException("E-mail has no recipients");
		}
		log.info("E-mail (not sent{}) to [{}]: {} {}", serviceUrl == null ? "" : " via " + serviceUrl, request.getTo(),
				request.getSubject(), request.getTemplateParams());
	}
}
