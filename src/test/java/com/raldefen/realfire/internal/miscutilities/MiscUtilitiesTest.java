/*
 * Runs ValuesConverter on pasted text under two ConvertValuesSettings. One extracts ids into
 * queries of one id each; the other filters trimmed lines by prefix and suffix. A further test
 * logs in a second session, sees it answer a query, invalidates it through the org's connection,
 * and then expects SessionExpiredException.
 */
package com.raldefen.realfire.internal.miscutilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.realfire.internal.connection.LoginHandler;
import com.raldefen.realfire.internal.connection.SessionExpiredException;
import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.connection.api.PartnerApi;
import com.raldefen.realfire.internal.connection.model.SfdcSession;
import com.raldefen.realfire.internal.miscutilities.model.ConvertValuesSettings;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The misc utilities: converting pasted values into ids or queries, invalidating sessions. */
class MiscUtilitiesTest {

	@Test
	void convertsPastedValuesIntoQueries() {
		ConvertValuesSettings s = new ConvertValuesSettings();
		s.extractIds = true;
		s.convertIds = "Convert to 15";
		s.dedupe = true;
		s.formatForQuery = true;
		s.queryPrefix = "select Id from Account";
		s.valuesPerQuery = 1;
		// The input holds a 15-character id after a slash, an 18-character id, and the first id
		// again in 18-character form inside a URL.
		String out = ValuesConverter.INSTANCE.convertValues("see /001000000000001 and 001000000000002AAA\nhttps://x/001000000000001AAA", s);
		// Traced: the 18-character ids become 15-character ones, and the repeated 001000000000001
		// is dropped. With valuesPerQuery 1, each id gets its own query, in first-seen order, and
		// the queries are separated by a blank line.
		assertEquals("select Id from Account where id in ('001000000000001')\n\nselect Id from Account where id in ('001000000000002')", out);
	}

	/** Starts-with and ends-with ignore case, as the values are compared in lower case. */
	@Test
	void filtersValuesIgnoringCase() {
		ConvertValuesSettings s = new ConvertValuesSettings();
		s.trim = true;
		s.removeBlankLines = true;
		s.statsWith = true;
		s.statsWithText = "AC";
		s.endsWith = true;
		s.endsWithText = "Corp";
		// Traced: " Acme Corp" is trimmed and kept. The blank line is removed. "Globex Corp" fails
		// the "AC" prefix. "acme corp " is trimmed and kept, since case is ignored. "Acme Ltd"
		// fails the "Corp" suffix. The survivors are joined with newlines.
		assertEquals("Acme Corp\nacme corp", ValuesConverter.INSTANCE.convertValues(" Acme Corp\n\nGlobex Corp\nacme corp \nAcme Ltd", s));
	}

	/** What the Invalidate Sessions panel calls: the other session ends. */
	@Test
	void invalidatesSessions() throws Exception {
		StandInConnection org = new StandInConnection("Stand-in");
		try {
			// A second, separate login yields the session that gets invalidated, while org.con
			// keeps its own.
			SfdcSession other = new LoginHandler().loginWithCredentials("Other", "sales@standin.example", "standin",
					OrgType.production, "58.0");
			PartnerApi api = new PartnerApi(null, other);
			// The query must succeed first; otherwise the later failure would prove nothing about
			// invalidation.
			assertEquals(1, api.executeSoql("select Id from Organization").getSize());
			// The session is named by its id, so only that session ends.
			org.con.invalidateSessions(List.of(other.getSessionId()));
			assertThrows(SessionExpiredException.class, () -> api.executeSoql("select Id from Organization"));
		} finally {
			// stop() runs in finally, so the org ends even when an assertion fails.
			org.stop();
		}
	}
}
