package com.raldefen.realfire.internal.restexp.model;

import com.raldefen.realfire.internal.restclient.model.HttpMethod;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A REST call as edited in the REST explorer: method, url relative to the instance, headers and
 * body. Saved as JSON in the execution history.
 */
public class RestRequest {

	private HttpMethod method = HttpMethod.GET;
	private String url;
	private Map<String, Object> headers = new LinkedHashMap<>();
	private String body;

	public HttpMethod getMethod() {
		return method;
	}

	public RestRequest setMethod(HttpMethod method) {
		this.method = method == null ? HttpMethod.GET : method;
		return this;
	}

	public String getUrl() {
		return url;
	}

	public RestRequest setUrl(String url) {
		this.url = url;
		return this;
	}

	public Map<String, Object> getHeaders() {
		return headers;
	}

	public RestRequest setHeaders(Map<String, Object> headers) {
		this.headers = headers;
		return this;
	}

	public String getBody() {
		return body;
	}

	public RestRequest setBody(String body) {
		this.body = body;
		return this;
	}
}
