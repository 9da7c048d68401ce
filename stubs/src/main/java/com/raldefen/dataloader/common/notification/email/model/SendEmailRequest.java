// Stand-in for the maker's data-loader library (com.raldefen.dataloader), written from its callers in this project.
package com.raldefen.dataloader.common.notification.email.model;

import java.util.Map;

/** An e-mail to send: recipients (comma separated), subject and a template with its parameters. */
public class SendEmailRequest {

	private String to;
	private String subject;
	private String template;
	private Map<String, Object> templateParams;

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public Map<String, Object> getTemplateParams() {
		return templateParams;
	}

	public void setTemplateParams(Map<String, Object> templateParams) {
		this.templateParams = templateParams;
	}
}
