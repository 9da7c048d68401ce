/*
 * Inserts a new Project__c record named "Viewed Last" on a StandInConnection org, then reads
 * getRecentRecords. The new record must come first with order 0, and the next entry must have
 * order 1.
 */
package com.raldefen.realfire.internal.recentrecords;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.recentrecords.model.RecentRecord;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the recent records view loads: the org's recent records, newest first, numbered from 0. */
class RecentRecordsTest {
	@Test
	void listsTheRecentRecordsNewestFirst(@TempDir Path workspace) throws Exception {
		SalesforceConnection con = StandInConnection.open(workspace);
		try {
			NullProgressMonitor m = new NullProgressMonitor();
			SfdcRecord rec = new SfdcRecord().setNew(true).setField("Name", "Viewed Last");
			// The object details come from the connection's cache call and are passed with the
			// record into the insert.
			con.insertRecords(new SfdcRecordSet(con.getObjectDetailsCached("Project__c", m), new ArrayList<>(List.of(rec))), m);

			List<RecentRecord> recent = con.getRecentRecords();
			RecentRecord first = recent.get(0);
			// rec.getId() is read after the insert, so it is expected to hold the id the insert
			// assigned.
			assertEquals(List.of("Project__c", "Viewed Last", rec.getId(), 0), List.of(first.sobject, first.name, first.id, first.order));
			// This needs at least two recent records, so the org must already have one besides the
			// inserted record.
			assertEquals(1, recent.get(1).order);
		} finally {
			StandInConnection.close();
		}
	}
}
