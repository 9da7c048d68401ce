/*
 * The exception is built in one chain, for example new
 * HttpErrorException(msg).withStatusCode(401).withUrl(u), because each with-method sets its field
 * and returns the same instance. A field that is never set stays null, or 0 for the status code,
 * and with 0 neither isNotModified nor isUnauthorized returns true.
 */
package com.raldefen.realfire.internal.restclient;

import com.raldefen.common.core.exception.BusinessException;

/**
 * An HTTP answer with an error status, with its body, status code and the url asked.
 */
public class HttpErrorException extends BusinessException {

	private String responseBody;
	private int statusCode;
	private String url;

	public HttpErrorException(String message) {
		super(message);
	}

	public HttpErrorException withBody(String body) {
		this.responseBody = body;
		return this;
	}

	public HttpErrorException withStatusCode(int statusCode) {
		this.statusCode = statusCode;
		return this;
	}

	public HttpErrorException withUrl(String url) {
		this.url = url;
		return this;
	}

	public String getResponseBody() {
		return responseBody;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getUrl() {
		return url;
	}

	public boolean isNotModified() {
		return statusCode == 304;
	}

	public boolean isUnauthorized() {
		return statusCode == 401;
	}
}
