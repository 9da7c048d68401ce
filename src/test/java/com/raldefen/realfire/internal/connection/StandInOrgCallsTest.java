/*
 * Calls the org served by OrgServer through the connection that StandInConnection.Listed opens
 * before the class and closes after it. One test runs a SOSL search and checks which objects and
 * names come back and in what order. One runs an async SOQL insert into Project__c and counts the
 * new rows through the partner API. One deletes Budget__c by metadata and describes the object
 * again.
 */
package com.raldefen.realfire.internal.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.DeployResult;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.asyncsoql.model.AsyncSoql;
import com.raldefen.realfire.internal.connection.api.PartnerApi;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The stand-in org's own rules that the jobs rest on: SOSL matching, async queries, custom field deletes. */
class StandInOrgCallsTest {
	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();
	private final NullProgressMonitor monitor = new NullProgressMonitor();

	@Test
	void searchFindsTheWordInTheScopesFieldsOfTheReturnedObjects() {
		// Contact is in the returning list, but only Account is expected in the results, so no
		// Contact matches acme in its name fields; the Account rows must come in descending name
		// order, as the query asks.
		List<SfdcRecordSet> found = org.con.runSosl("find {\"acme\"} in NAME FIELDS returning Account (Id,Name order by Name desc),Contact (Id)",
				monitor).getResults();
		assertEquals(List.of("Account"), found.stream().map(s -> s.getSobject().getName()).collect(Collectors.toList()));
		assertEquals(List.of("Acme Robotics", "Acme Corporation"),
				found.get(0).getRecords().stream().map(r -> r.getString("Name")).collect(Collectors.toList()));
	}

	@Test
	void asyncQueryInsertsItsMappedRowsIntoTheTarget() {
		AsyncSoql request = new AsyncSoql();
		request.setQuery("SELECT Name FROM Account WHERE Name LIKE 'Acme%'");
		request.setOperation("insert");
		request.setTargetObject("Project__c");
		request.setTargetFieldMap(Map.of("Name", "Name"));
		// The value map goes from value to field: each inserted row gets Status__c = Planned,
		// which the count below filters on.
		request.setTargetValueMap(Map.of("Planned", "Status__c"));
		AsyncSoql job = org.con.runAsyncSoql(request, monitor);
		// The job's message is the failure text if the status is not Complete.
		assertEquals("Complete", job.getStatus(), job.getMessage());
		assertEquals(2, new PartnerApi(org.con, org.con.getSession())
				.executeSoql("select Id from Project__c where Name like 'Acme%' and Status__c = 'Planned'").getSize());
	}

	@Test
	void deletingACustomFieldTakesItOutOfTheObject() {
		DeployResult result = org.con.getMetadataService().delete(MetadataType.CustomField, List.of("Project__c.Budget__c"),
				new DeployOptions(), monitor);
		assertTrue(result.isSuccess());
		// getField must give null for the deleted field once Project__c is loaded again.
		assertNull(org.con.loadObjectDetails("Project__c", true, monitor).getField("Budget__c"));
	}
}
