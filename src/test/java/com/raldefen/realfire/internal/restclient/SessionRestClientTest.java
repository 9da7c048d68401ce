/*
 * Sends requests with two clients against the org from StandInConnection.Listed. SessionRestClient
 * returns an HttpResult for any status, so a 404 arrives as a result with its NOT_FOUND body.
 * RestClient, built from the REST URL and a bearer header, throws SfdcApiException carrying the
 * org's error code instead.
 */
package com.raldefen.realfire.internal.restclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.connection.api.SfdcApiException;
import com.raldefen.realfire.internal.restclient.model.HttpMethod;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The REST explorer's requests: any status comes back as the result; the plain client throws the org's errors. */
class SessionRestClientTest {
	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();

	@Test
	void sendsRequestsAndReturnsErrorStatusesAsResults() {
		// The base is the server URL, so the request paths below spell out /services/data/v58.0.
		SessionRestClient client = new SessionRestClient(org.con, org.con.getSession().getServerUrl(), false);
		HttpResult ok = client.executeMethod(HttpMethod.GET, null, "/services/data/v58.0/limits", null);
		assertEquals(200, ok.getStatusCode());
		// The body is raw bytes and is decoded as UTF-8 before the text check.
		assertTrue(new String(ok.getBody(), StandardCharsets.UTF_8).contains("DailyApiRequests"));

		HttpResult missing = client.executeMethod(HttpMethod.GET, null, "/services/data/v58.0/sobjects/Nope__c/describe", null);
		assertEquals(404, missing.getStatusCode());
		// The 404 does not throw here; its body is read like any other result.
		assertTrue(new String(missing.getBody(), StandardCharsets.UTF_8).contains("NOT_FOUND"));
	}

	@Test
	void throwsTheOrgsErrorWithItsCode() {
		// This base is the REST URL, so the path starts at /sobjects. The header map is a HashMap
		// copy of an immutable Map.of.
		RestClient client = new RestClient(org.con.getSession().getRestUrl(),
				new java.util.HashMap<>(java.util.Map.of("Authorization", "Bearer " + org.con.getSession().getSessionId())));
		// The same missing-object request as in the first test fails here by exception rather than
		// by status.
		SfdcApiException e = assertThrows(SfdcApiException.class, () -> client.getText("/sobjects/Nope__c/describe"));
		assertEquals("NOT_FOUND", e.getErrorCode());
	}
}
