/*
 * Sends REST calls on behalf of a Salesforce connection, using a RestClient whose default headers
 * carry the session's bearer token and a client call option. executeMethod runs through the
 * connection's withRetry. refreshHeaders rebuilds the headers from the connection's current
 * session, so the client's token can be updated after the session changes.
 */
package com.raldefen.realfire.internal.restclient;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.AppInfo;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.restclient.model.HttpMethod;

import java.util.Map;
import java.util.function.Supplier;

import org.apache.http.HttpResponse;

public class SessionRestClient {

	private SalesforceConnection connection;
	private RestClient client;

	public SessionRestClient(SalesforceConnection connection, String baseUrl, boolean followRedirects) {
		this.connection = connection;
		this.client = new RestClient(baseUrl, buildHeaders(), followRedirects);
	}

	/**
	 * The session ID is read each time this runs; the client keeps it only until refreshHeaders is
	 * called.
	 */
	private Map<String, String> buildHeaders() {
		return Dtils.mapOf("Authorization", "Bearer " + connection.getSession().getSessionId(),
				"Sforce-Call-Options", "client=" + AppInfo.USER_AGENT);
	}

	public HttpResponse sendGet(String url, Map<String, Object> headers) {
		return client.executeGet(url, headers);
	}

	public byte[] readBytes(HttpResponse resp) {
		return client.readBytes(resp);
	}

	public HttpResult executeMethod(HttpMethod method, Map<String, Object> headers, String url, String body) {
		return connection.withRetry((Supplier<HttpResult>) () -> client.executeMethod(method, headers, url, body));
	}

	public void refreshHeaders() {
		client.setHeaders(buildHeaders());
	}

}
