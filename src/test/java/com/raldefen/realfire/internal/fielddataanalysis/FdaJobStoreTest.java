/*
 * Adds jobs to the shared FdaJobStore.INSTANCE on the listed connection. It runs one job over
 * Project__c and checks the run's status, its record count and the stored per-field results. The
 * second test saves an analyzing run and a job whose connection does not exist. It then builds a
 * fresh store to see how that store loads them.
 */
package com.raldefen.realfire.internal.fielddataanalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.fielddataanalysis.model.FdaField;
import com.raldefen.realfire.internal.fielddataanalysis.model.FdaJob;
import com.raldefen.realfire.internal.fielddataanalysis.model.FdaRun;
import com.raldefen.realfire.internal.fielddataanalysis.model.FdaStatus;
import com.raldefen.realfire.internal.fielddataanalysis.model.FdaValue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Field data analysis jobs: stored, run over the stand-in org's records, and their runs. */
class FdaJobStoreTest {

	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();

	@Test
	void analyzesTheFieldsOfAJobsObjects() throws Exception {
		// Three fields are named, comma-separated. Deep picklist analysis is on so that each
		// Tags__c value gets its own count.
		FdaJob job = new FdaJob().setName("Projects").setConnId(org.con.getId()).setSobjects(List.of("Project__c"))
				.setFields("Name,Budget__c,Tags__c").setDeepAnalyzePicklists(true);
		FdaJobStore.INSTANCE.addJob(job);
		FdaRun run = FdaJobStore.INSTANCE.startRun(job);
		// Polls up to 100 times at 100 ms, about ten seconds in all, while the status stays
		// analyzing.
		for (int i = 0; i < 100 && run.getStatus() == FdaStatus.analyzing; i++) {
			Thread.sleep(100);
		}
		// find(null) returns every job the manager knows of; only the analysis jobs are joined.
		for (Job running : Job.getJobManager().find(null)) {
			if (running instanceof FieldDataAnalysisJob) {
				running.join(); // its last save comes after the status
			}
		}
		// If the run did not complete, its messages become the failure text.
		assertEquals(FdaStatus.completed, run.getStatus(), run.getMessages());
		assertEquals(3, run.getRecordsAnalyzed());
		assertEquals(List.of(run), FdaJobStore.INSTANCE.listRuns(job.getId()));

		// Keyed by field name; toMap would throw on a repeated name, so each field must appear
		// once.
		Map<String, FdaField> fields = FdaJobStore.INSTANCE.loadResult(job.getId(), run.getId()).getFields().stream()
				.collect(Collectors.toMap(FdaField::getFieldName, f -> f));
		assertEquals(2, fields.get("Budget__c").populatedCount); // one project has no budget
		// With one budget empty, max and min come from the two populated values: 120000.0 and
		// 75000.5.
		assertEquals(120000.0, fields.get("Budget__c").getMaxValue());
		assertEquals(75000.5, fields.get("Budget__c").getMinValue());
		// The "__all__" bucket holds four tags counted once each across three records, so at least
		// one record carries more than one tag.
		assertEquals(Map.of("Billable", 1, "Integration", 1, "Migration", 1, "Internal", 1),
				fields.get("Tags__c").getValues().get("__all__").values().stream()
						.collect(Collectors.toMap(FdaValue::getValue, FdaValue::getCount)));
	}

	/** A new store marks runs left analyzing by an earlier session aborted and lists no job of a gone connection. */
	@Test
	void abortsInterruptedRunsAndSkipsJobsOfRemovedConnections() {
		FdaJob job = new FdaJob().setName("Left").setConnId(org.con.getId());
		FdaJob orphan = new FdaJob().setName("Orphan").setConnId("no-such-connection");
		FdaJobStore.INSTANCE.addJob(job);
		FdaJobStore.INSTANCE.addJob(orphan);
		// The run is saved with status analyzing, as if a session had ended mid-run.
		FdaRun run = new FdaRun().setJobId(job.getId()).setStatus(FdaStatus.analyzing);
		FdaJobStore.INSTANCE.saveRun(run);

		// A new FdaJobStore reads the stored jobs and runs again, and the checks below look only
		// at this store's view.
		FdaJobStore store = new FdaJobStore();
		assertEquals(FdaStatus.aborted, store.listRuns(job.getId()).get(0).getStatus());
		assertEquals(job, store.findJob(job.getId()));
		// The orphan's connection id matches no connection, so getJobs leaves it out. The job with
		// the listed connection's id is still found.
		assertFalse(store.getJobs().contains(orphan));
	}
}
