/*
 * Tests DataloadService.instance against the workspace of the registered connection. Dataloads are
 * added and read back with loadDataloads, and runs are saved and reloaded with saveRun and
 * loadRuns. The licence-gated listDataloads and runDataload are checked only for their refusal.
 * The last two tests drive DataloadStatusMonitor directly, steering its loop through the progress
 * monitor's cancel flag.
 */
package com.raldefen.realfire.internal.dataload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.license.features.LicenseException;
import com.raldefen.realfire.internal.ui.Utils;

import com.raldefen.realfire.internal.dataload.model.DataloadMonitorItem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Dataloads kept in the workspace. Running one (a CSV import into the org) needs the Enterprise
 * edition and the separate dataloader program, so only its refusal is tried.
 */
class DataloadServiceTest {
	/**
	 * The shared singleton, so dataloads added by one test stay stored for the others; that is why
	 * stored() looks a dataload up by id, not by position.
	 */
	private final DataloadService service = DataloadService.instance;

	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();

	/**
	 * Stores an active insert step whose output URL names the given connection after sfdc:; only
	 * that URL and the name are read back later.
	 */
	private Dataload addImport(String name, String connection) {
		DataloadStep step = new DataloadStep();
		step.setType(DataloadType.insert);
		step.setActive(true);
		step.setInput(new StepSource().setUrl("file:///tmp/projects.csv"));
		step.setOutput(new StepSource().setUrl("sfdc:" + connection));
		Dataload d = new Dataload();
		d.setName(name);
		d.getSteps().add(step);
		service.addDataload(d);
		return d;
	}

	/**
	 * Reloads all stored dataloads and picks the one with d's id, throwing NoSuchElementException
	 * if none matches.
	 */
	private Dataload stored(Dataload d) {
		return service.loadDataloads().stream().filter(s -> s.getId().equals(d.getId())).findFirst().orElseThrow();
	}

	@Test
	void storesADataloadButListsAndRunsNoneWithoutALicence() {
		Dataload d = addImport("Import projects", "Stand-in");
		assertEquals("Import projects", stored(d).getName());
		// The listing is empty without a licence even though the dataload was stored just above.
		assertEquals(List.of(), service.listDataloads());
		assertThrows(LicenseException.class, () -> service.runDataload(d));
	}

	@Test
	void renamesTheConnectionInStoredDataloads() {
		Dataload d = addImport("Copy", "OLD org");
		// The old name matches regardless of case ("old ORG" renames "OLD org"), while the new
		// name is written as given.
		service.replaceSfdcConnection("old ORG", "New org");
		assertEquals("sfdc:New org", stored(d).getSteps().get(0).getOutput().getUrl());
	}

	@Test
	void cancelsARun() {
		Dataload d = addImport("Long import", "Stand-in");
		DataloadRun run = new DataloadRun().setDataload_id(d.getId());
		run.setId("1");
		run.setStatus(RunStatus.processing);
		// Saved as processing with id 1, so loadRuns returns it as the only run of this dataload
		// and cancelRun has a running run to change.
		service.saveRun(d, run, new RunOptions());
		assertEquals(RunStatus.processing, service.loadRuns(d).get(0).getStatus());

		service.cancelRun(run, false);
		// The status read back from storage shows that the cancellation was saved.
		assertEquals(RunStatus.cancelled, service.loadRuns(d).get(0).getStatus());
	}

	/** Stopping a monitor that has already exited leaves the thread that ran it alone. */
	@Test
	void stoppingAnExitedMonitorInterruptsNoThread() {
		DataloadStatusMonitor monitor = new DataloadStatusMonitor();
		NullProgressMonitor progress = new NullProgressMonitor();
		// Cancelled before run, so the monitor's loop exits at once and stopMonitor finds it
		// already finished.
		progress.setCanceled(true);
		monitor.run(progress);
		monitor.stopMonitor();
		// Thread.interrupted both checks and clears the flag, so an interrupt would not carry over
		// into later tests.
		assertFalse(Thread.interrupted());
	}

	/** A run file the monitor can't check doesn't keep it from letting go of a run that is gone. */
	@Test
	void aRunThatFailsItsCheckLeavesTheOthersToFinish() throws Exception {
		// The folder lies in the workspace; gone.json is never created, while broken.json exists
		// with a null status.
		Path dir = Files.createTempDirectory(Path.of(Utils.getWorkspacePath()), "runs");
		Path gone = dir.resolve("gone.json");
		Path broken = Files.writeString(dir.resolve("broken.json"), "{\"status\": null}");
		ConcurrentHashMap<String, DataloadMonitorItem> items = new ConcurrentHashMap<>();
		items.put(gone.toString(), new DataloadMonitorItem());
		items.put(broken.toString(), new DataloadMonitorItem());
		DataloadStatusMonitor monitor = new DataloadStatusMonitor();
		monitor.setItems(items);
		// isCanceled is false on its first call and true after, so the monitor makes one pass over
		// both items.
		monitor.run(new NullProgressMonitor() {
			private int checks;

			@Override
			public boolean isCanceled() {
				return checks++ > 0; // one pass
			}
		});
		// Only the broken file's item is left: the missing file's item was dropped even though the
		// broken check failed in the same pass.
		assertEquals(Set.of(broken.toString()), items.keySet());
	}
}
