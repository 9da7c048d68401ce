/*
 * Sends failing calls through PartnerApi and RestApi on the listed connection and checks that both
 * clients turn them into the same exceptions. A query on an unknown field must give
 * SfdcApiException with the same error code from the SOAP and REST clients. A session invalidated
 * through the partner API must make the next call of either client throw SessionExpiredException.
 */
package com.raldefen.realfire.internal.connection.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.realfire.internal.connection.LoginHandler;
import com.raldefen.realfire.internal.connection.SessionExpiredException;
import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.connection.model.SfdcSession;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Error answers of the org as the clients hand them on: API errors with their code, an ended session. */
class ApiErrorsTest {
	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();

	@Test
	void turnsABadQueryIntoAnApiErrorWithItsCode() {
		SfdcSession s = org.con.getSession();
		SfdcApiException soap = assertThrows(SfdcApiException.class, () -> new PartnerApi(org.con, s).executeSoql("select Nope__c from Account"));
		SfdcApiException rest = assertThrows(SfdcApiException.class,
				() -> new RestApi(org.con, s).executeSoql("select Nope__c from Account", false, false, new HashMap<>()));
		// Comparing the two codes shows that SOAP and REST agree; the next line pins the value to
		// INVALID_FIELD.
		assertEquals(soap.getErrorCode(), rest.getErrorCode());
		assertEquals("INVALID_FIELD", rest.getErrorCode());
	}

	/** Sessions ended through the partner API: the next call of their clients says the session expired. */
	@Test
	void invalidatesASessionWhoseNextCallsReportItExpired() {
		// A second login gives a separate session to end, so the listed connection's own session
		// stays valid for the other tests.
		SfdcSession other = new LoginHandler().loginWithCredentials("Stand-in", "admin@standin.example", "standin",
				OrgType.production, "58.0");
		new PartnerApi(org.con, org.con.getSession()).invalidateSessions(List.of(other.getSessionId()));
		assertThrows(SessionExpiredException.class, () -> new PartnerApi(org.con, other).executeSoql("select Id from Account"));
		assertThrows(SessionExpiredException.class, () -> new RestApi(org.con, other).checkSession());
	}
}
