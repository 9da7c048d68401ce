package com.raldefen.realfire.internal.restclient;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.protocol.HttpContext;

/**
 * Keeps pooled connections for as long as the server's Keep-Alive header says, and for 30
 * seconds when it says nothing.
 */
public class KeepAliveStrategy extends DefaultConnectionKeepAliveStrategy {

	private static final long DEFAULT_KEEP_ALIVE_MS = 30_000L;

	@Override
	public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
		long duration = super.getKeepAliveDuration(response, context);
		return duration > 0 ? duration : DEFAULT_KEEP_ALIVE_MS;
	}
}
