/*
 * Runs QueryExecutor on the calling thread with count() queries and reads its response. A good
 * query must give a record group whose size equals the Project__c row count, which is taken
 * through the partner API. A query on an unknown object must give no group and an error that names
 * the object.
 */
package com.raldefen.realfire.internal.connection.model.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.connection.api.PartnerApi;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The record count job ("View Records Count"): a count() query parsed into a record group, or its error. */
class QueryExecutorTest {
	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();

	private QueryExecutorResponse run(String soql) {
		// run is called directly on the calling thread, so the response is ready when it returns.
		QueryExecutor job = new QueryExecutor(org.con, soql, false);
		job.run(new NullProgressMonitor());
		return job.getResponse();
	}

	@Test
	void countsRecordsAndReportsABadQuery() {
		int projects = new PartnerApi(org.con, org.con.getSession()).executeSoql("select Id from Project__c").getSize();
		QueryExecutorResponse count = run("select count() from Project__c");
		assertNull(count.getErrorMessage());
		assertEquals(projects, count.getRecordGroup().getSize());

		QueryExecutorResponse bad = run("select count() from Nope__c");
		assertNull(bad.getRecordGroup());
		assertTrue(bad.getErrorMessage().contains("Nope__c"), bad.getErrorMessage());
	}
}
