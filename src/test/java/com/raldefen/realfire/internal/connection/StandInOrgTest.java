/*
 * Starts its own OrgServer for the class, points the realfire.loginUrl system property at it and
 * logs in once with the password; the tests then read that session. It builds no
 * SalesforceConnection: RestApi and PartnerApi get null for the connection and only the session.
 * After all tests, the property is cleared and the server stopped.
 */
package com.raldefen.realfire.internal.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.realfire.internal.connection.api.PartnerApi;
import com.raldefen.realfire.internal.connection.api.RestApi;
import com.raldefen.realfire.internal.connection.model.SfdcSession;
import com.raldefen.realfire.internal.connection.model.SobjectsList;
import com.raldefen.realfire.internal.connection.model.SoqlResponse;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.sforce.soap.partner.QueryResult;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.HashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.OrgServer;

/**
 * A connection to the stand-in org (standin.OrgServer, its data in standin/org.json) logs in with a
 * password, lists and describes the org's objects and runs SOQL over its records.
 */
class StandInOrgTest {
	private static HttpServer server;
	private static String loginUrl;
	private static SfdcSession session;

	@BeforeAll
	static void startOrg() throws IOException {
		// Port 0 lets the system pick a free port, which is read back from the server's address
		// for the login URL.
		server = OrgServer.start(0);
		loginUrl = "http://localhost:" + server.getAddress().getPort();
		// Set before login; the session's URLs, checked in logsInAtTheLoginUrlOfTheSetting, show
		// that login uses it.
		System.setProperty("realfire.loginUrl", loginUrl);
		session = login("standin");
	}

	@AfterAll
	static void stopOrg() {
		System.clearProperty("realfire.loginUrl");
		server.stop(0);
	}

	/**
	 * Always the same user and version 58.0; only the password varies, so refusesAWrongPassword
	 * can pass "wrong".
	 */
	private static SfdcSession login(String password) {
		return new LoginHandler().loginWithCredentials("Stand-in", "admin@standin.example", password, OrgType.production, "58.0");
	}

	@Test
	void logsInAtTheLoginUrlOfTheSetting() {
		assertEquals("admin@standin.example", session.getUsername());
		assertEquals("Ada", session.getFirstName());
		assertEquals(loginUrl + "/services/data/v58.0", session.getRestUrl());
		assertTrue(session.getPartnerUrl().startsWith(loginUrl + "/services/Soap/u/58.0/"));
	}

	@Test
	void refusesAWrongPassword() {
		// A wrong password comes back as ConnectionException carrying the org's invalid-login
		// message.
		ConnectionException e = assertThrows(ConnectionException.class, () -> login("wrong"));
		assertTrue(e.getMessage().contains("Invalid username, password"), e.getMessage());
	}

	@Test
	void listsDescribesAndQueriesTheObjects() {
		RestApi rest = new RestApi(null, session);
		SobjectsList objects = rest.listSobjects(new HashMap<>());
		assertNotNull(objects.getSobjectSummary("Account"));
		assertNotNull(objects.getSobjectSummary("Project__c"));

		SobjectDetails project = rest.describeSobject("Project__c", new HashMap<>());
		assertEquals("Project", project.getLabel());
		// Status__c has four picklist values in the describe; the open query below leaves out the
		// records at Done.
		assertEquals(4, project.getField("Status__c").getPicklistValues().size());
		assertEquals("Account__r", project.getField("Account__c").getRelationshipName());

		SoqlResponse open = rest.executeSoql("select Name, Account__r.Name from Project__c where Status__c != 'Done' order by Name",
				false, false, new HashMap<>());
		// Three projects are not Done, and ordered by name Globex Data Migration comes first.
		assertEquals(3, open.getTotalSize());
		assertEquals("Globex Data Migration", open.getString(open.getRecords().get(0), "Name"));
	}

	@Test
	void queriesThroughThePartnerApi() {
		QueryResult result = new PartnerApi(null, session)
				.executeSoql("select Id, Name, Owner.Name from Account where BillingCountry = 'United Kingdom' order by Name");
		assertEquals(2, result.getSize());
		assertEquals("Acme Corporation", result.getRecords()[0].getField("Name"));
		// Owner.Name comes back as a nested Owner child record, not as a flat field.
		assertEquals("Ada Admin", result.getRecords()[0].getChild("Owner").getField("Name"));
	}
}
