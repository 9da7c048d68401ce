package com.raldefen.realfire.internal.recordpreview;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.recordpreview.model.RecordPreview;
import com.raldefen.realfire.internal.recordpreview.model.RecordPreviewRequest;

import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The record preview: the ids found in a text, fetched grouped by object, in the order of the text. */
class RecordPreviewTest {
	@Test
	void previewsTheRecordsOfTheIdsInAText(@TempDir Path workspace) throws Exception {
		SalesforceConnection con = StandInConnection.open(workspace);
		try {
			RecordPreviewRequest request = new RecordPreviewRequest(con,
					"Project a01000000000002AAA of account 001000000000002AAA, not 123");
			assertEquals(List.of("a01000000000002AAA", "001000000000002AAA"), request.getIds());

			NullProgressMonitor m = new NullProgressMonitor();
			// described beforehand, as when the app has them cached (else describing opens a progress dialog)
			con.getObjectDetailsCached("Project__c", m);
			con.getObjectDetailsCached("Account", m);
			List<RecordPreview> previews = con.getRecordPreviewManager().fetchPreviews(request.getIds(), false, m);
			assertEquals(List.of("Project__c", "Account"), previews.stream().map(RecordPreview::getSobject).toList());
			assertEquals("Globex Data Migration", previews.get(0).getValue("Name"));
			assertEquals(120000.0, ((Number) previews.get(0).getValue("Budget__c")).doubleValue());
			assertEquals("Energy", previews.get(1).getValue("Industry"));
		} finally {
			StandInConnection.close();
		}
	}
}
