package com.raldefen.realfire.internal.dataload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadMapping;
import com.raldefen.dataloader.common.model.DataloadMappingEntry;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.connection.api.PartnerApi;
import com.raldefen.realfire.internal.dmljobs.DmlJobManager;
import com.raldefen.realfire.internal.dmljobs.model.DmlJob;
import com.raldefen.realfire.internal.update.DataloaderUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * A run through the runner that DataloadService.startRun calls after its Enterprise check: the
 * separate Dataloader program the build makes (found in the workspace's dataloader folder, where a
 * download would put it) changes the org's Contacts and records the run and its files.
 */
class DataloadRunnerTest {

	/**
	 * A static extension, so one instance serves every test of the class; its con field is the
	 * connection the Contact counts query.
	 */
	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();

	/**
	 * A fresh folder per test for the step inputs; each CSV is named after its step type, so two
	 * steps of one type in one test would write the same file.
	 */
	@TempDir
	Path dir;

	/**
	 * Builds one step that reads the given CSV text and writes to Contact, mapping each listed
	 * column to the field of the same name; for example, an update step with fields Id and Title
	 * writes update.csv and maps Id to Id and Title to Title.
	 */
	private DataloadStep step(DataloadType type, String csv, String... fields) throws Exception {
		DataloadStep step = new DataloadStep();
		step.setName(type.getLabel() + " Contacts");
		step.setType(type);
		step.setInput(new StepSource().setUrl("file://" + Files.writeString(dir.resolve(type + ".csv"), csv)));
		// The connection is named after sfdc:, and the sobject option picks the object the step
		// writes to.
		step.setOutput(new StepSource().setUrl("sfdc:Stand-in").setString("sobject", "Contact"));
		step.setMapping(new DataloadMapping());
		for (String f : fields) {
			step.getMapping().addEntry(new DataloadMappingEntry().setInput_field(f).setOutput_field(f));
		}
		return step;
	}

	/**
	 * Files.copy without options fails if the jar is already there, so this expects a workspace
	 * that lacks it; clearing the cached jar path afterwards keeps a path resolved before the copy
	 * from being reused.
	 */
	@BeforeAll
	static void dataloader() throws Exception {
		Files.copy(Path.of("target/dataloader/raldefen-dataloader-1.0.0.jar"),
				Path.of(WorkspaceManager.instance.getDataloaderDir(), "raldefen-dataloader-1.0.0.jar"));
		DataloaderUtils.clearCachedJarPath();
	}

	/**
	 * Loads the run every 500 ms, at most 120 times (about a minute), and stops once a loaded run
	 * has a finished status; after the limit it returns the last run loaded, still unfinished, and
	 * the caller's status assert then fails on that status.
	 */
	private DataloadRun finished(String runFile) throws Exception {
		DataloadRun run = null;
		for (int i = 0; i < 120 && (run == null || !run.getStatus().isFinished()); i++) {
			Thread.sleep(500);
			run = DataloadService.instance.loadRun(runFile);
		}
		return run;
	}

	/**
	 * Counts matching Contacts by the size of the query result; the where clause is pasted into
	 * the SOQL as given.
	 */
	private int count(String where) {
		return new PartnerApi(org.con, org.con.getSession()).executeSoql("select Id from Contact where " + where).getSize();
	}

	@Test
	void runsInsertUpdateAndDeleteStepsInTheDataloader() throws Exception {
		// One dataload with three steps, added in order: insert a new Contact, set the Title of an
		// existing one, delete another.
		Dataload d = new Dataload();
		d.setName("Contacts");
		d.getSteps().add(step(DataloadType.insert, "FirstName,LastName,Email\nDaffy,Duck,daffy@acme.example\n", "FirstName", "LastName", "Email"));
		d.getSteps().add(step(DataloadType.update, "Id,Title\n003000000000001AAA,Genius\n", "Id", "Title"));
		d.getSteps().add(step(DataloadType.delete, "Id\n003000000000002AAA\n", "Id"));
		DataloadService.instance.addDataload(d);

		// startNewRun returns the run it created; its id and the dataload id locate the info file
		// that finished then polls.
		DataloadRun run = new DataloadRunner().startNewRun(new DataloadStatusMonitor(), null, d, new RunOptions());
		run = finished(DataloadService.instance.runInfoFile(WorkspaceManager.instance.getDataloadsDir(), d.getId(), run.getId()));

		// The run's message is the failure text, so a failed run reports the Dataloader's reason.
		assertEquals(RunStatus.completed, run.getStatus(), run.getMessage());
		assertEquals(1, count("Email = 'daffy@acme.example'"));
		assertEquals(1, count("Title = 'Genius'"));
		// No row left for the deleted id shows the delete step ran.
		assertEquals(0, count("Id = '003000000000002AAA'"));
		// The first output file is expected to hold the inserted row, marked Success followed by
		// an empty column and the input values.
		assertTrue(Files.readString(Path.of(DataloadService.instance.getOutputUrls(run).get(0))).contains("Success,,Daffy,Duck"));
	}

	/** A DML job as DmlJobManager.submitDml starts it after its Enterprise check, once its run file is known. */
	private DmlJob dmlJob(String sql) throws Exception {
		// Only the run file is set later, so the loop waits up to 40 times 250 ms (about 10
		// seconds) and returns the job even if the file is still null.
		DmlJob job = new DmlJob();
		job.setConnection("Stand-in");
		job.setSql(sql);
		DataloadService.instance.createDmlDataload(job);
		for (int i = 0; i < 40 && job.getDataloadRunFile() == null; i++) {
			Thread.sleep(250);
		}
		return job;
	}

	@Test
	void runsADmlJobInTheDataloader() throws Exception {
		DmlJob job = dmlJob("DELETE FROM Contact WHERE LastName = 'Scorpio'");

		// The finished run is found through the run file the job recorded.
		assertEquals(RunStatus.completed, finished(job.getDataloadRunFile()).getStatus());
		assertEquals(0, count("LastName = 'Scorpio'"));
	}

	/**
	 * Runs the same dataload twice, waiting for the first to finish before starting the second,
	 * and expects run numbers counted from 1.
	 */
	@Test
	void numbersTheRunsOfADataload() throws Exception {
		Dataload d = new Dataload();
		d.setName("Titles");
		d.getSteps().add(step(DataloadType.update, "Id,Title\n003000000000003AAA,Numbered\n", "Id", "Title"));
		DataloadService.instance.addDataload(d);

		DataloadRun first = new DataloadRunner().startNewRun(new DataloadStatusMonitor(), null, d, new RunOptions());
		finished(DataloadService.instance.runInfoFile(WorkspaceManager.instance.getDataloadsDir(), d.getId(), first.getId()));
		DataloadRun second = new DataloadRunner().startNewRun(new DataloadStatusMonitor(), null, d, new RunOptions());
		second = finished(DataloadService.instance.runInfoFile(WorkspaceManager.instance.getDataloadsDir(), d.getId(), second.getId()));

		// first is the run startNewRun returned, so its number was set at start; second is
		// reloaded from its finished run file.
		assertEquals(List.of(1, 2), List.of(first.getRun_num(), second.getRun_num()));
	}

	/** The DML Executions view's menu asks a failed job for its status files. */
	@Test
	void aFailedDmlJobHasNoStatusFiles() throws Exception {
		// The object is expected to be unknown to the org, so the run should end with status
		// error.
		DmlJob job = dmlJob("DELETE FROM Nothing__c WHERE Name = 'x'");
		assertEquals(RunStatus.error, finished(job.getDataloadRunFile()).getStatus());

		// updateJob refreshes the job before its status files are read; for this failed run they
		// are an empty list.
		DmlJobManager.instance.updateJob(job);
		assertEquals(List.of(), job.getStatusFiles());
	}
}
