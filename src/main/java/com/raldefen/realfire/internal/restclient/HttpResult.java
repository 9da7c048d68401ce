package com.raldefen.realfire.internal.restclient;

import java.util.Map;

/**
 * A raw HTTP answer as the REST explorer shows it: status, headers and body bytes.
 */
public class HttpResult {

	private String statusLine;
	private String reasonPhrase;
	private int statusCode;
	private Map<String, String> headers;
	private byte[] body;

	public String getStatusLine() {
		return statusLine;
	}

	public void setStatusLine(String statusLine) {
		this.statusLine = statusLine;
	}

	public String getReasonPhrase() {
		return reasonPhrase;
	}

	public void setReasonPhrase(String reasonPhrase) {
		this.reasonPhrase = reasonPhrase;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	/** The Content-Type header, whatever its case; null when absent. */
	public String getContentType() {
		if (headers == null) {
			return null;
		}
		return headers.entrySet().stream().filter(e -> "Content-Type".equalsIgnoreCase(e.getKey()))
				.map(Map.Entry::getValue).findFirst().orElse(null);
	}
}
