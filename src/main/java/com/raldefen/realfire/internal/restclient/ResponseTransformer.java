package com.raldefen.realfire.internal.restclient;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;

/**
 * Wire encoding of the bodies exchanged with the vendor's server and of the licence it issues:
 * UTF-8 text carried as Base64. Plain JSON, as other servers send it, is decoded unchanged. Also
 * holds the HTTP transport the Google clients share.
 */
public class ResponseTransformer {

	public static final ResponseTransformer INSTANCE = new ResponseTransformer();

	public final HttpTransport httpTransport = new NetHttpTransport();

	private ResponseTransformer() {
	}

	public String encode(String text) {
		return text == null ? null : Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	public String decode(String text) {
		if (text == null || text.isBlank()) {
			return text;
		}
		String trimmed = text.trim();
		char first = trimmed.charAt(0);
		if (first == '{' || first == '[' || first == '"') {
			return trimmed;
		}
		return new String(Base64.getMimeDecoder().decode(trimmed), StandardCharsets.UTF_8);
	}
}
