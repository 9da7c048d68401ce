/*
 * Checks the shared AsyncSoqlStore end to end: an entry and one run are added, the workspace's
 * async SOQL file is read to see the run written, the entry is looked up and turned into its job,
 * then it is deleted and the file is read again. The steps must keep this order, since each
 * assertion rests on the state the earlier calls left in the store and in the file.
 */
package com.raldefen.realfire.internal.asyncsoql;

import static org.junit.jupiter.api.Assertions.*;

import com.raldefen.realfire.internal.asyncsoql.model.AsyncSoql;
import com.raldefen.realfire.internal.asyncsoql.model.AsyncSoqlEntry;
import com.raldefen.realfire.internal.asyncsoql.model.AsyncSoqlMappingEntry;
import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Saved async SOQL entries: kept in the workspace with their runs, sent as the job the org takes. */
class AsyncSoqlStoreTest {
	@Test
	void savesEntriesWithRunsAndBuildsTheJob(@TempDir Path workspace) throws Exception {
		StandInConnection.useWorkspace(workspace);
		AsyncSoqlEntry entry = new AsyncSoqlEntry().setName("Copy").setConnName("Stand-in").setQuery("SELECT Name FROM Account")
				.setOperation("insert").setTargetObject("Archive__b")
				.setFieldMapping(List.of(new AsyncSoqlMappingEntry().setInputField("Name").setOutputField("Name__c")));
		AsyncSoqlStore store = AsyncSoqlStore.instance;
		store.addEntry(entry);
		AsyncSoql run = new AsyncSoql();
		run.setJobId("08PJOB");
		run.setStatus("running");
		store.addRun(entry, run);

		Path file = Path.of(WorkspaceManager.instance.getAsyncSoqlsPath());
		assertTrue(Files.readString(file).contains("08PJOB"));
		// The id is upper-cased before the lookup, so findById must still return the same entry
		// when the case differs.
		assertSame(entry, store.findById(entry.getAsyncSoqlId().toUpperCase()));
		assertTrue(store.hasActiveRuns(entry)); // status matched ignoring case

		AsyncSoql job = entry.getAsyncSoql();
		// The job's field map comes from the mapping list: input field Name maps to output field
		// Name__c.
		assertEquals(Map.of("Name", "Name__c"), job.getTargetFieldMap());
		assertEquals("Archive__b", job.getTargetObject());

		store.deleteEntries(List.of(entry));
		assertNull(store.findById(entry.getAsyncSoqlId()));
		// Deleting the entry also takes its run out of the saved file, so the job id no longer
		// appears there.
		assertFalse(Files.readString(file).contains("08PJOB"));
	}
}
