/*
 * Tests DebugLogService on a connection opened in a new temp workspace for each test, so saved
 * logs and files do not carry over between tests. fetchLogs reads the server's logs into a cache:
 * with true it asks the server, and with false it hands back the cached list itself. addLogs,
 * writeLogFile, getLogFile and removeLogs manage the logs kept locally. executeApex adds new logs
 * to the org.
 */
package com.raldefen.realfire.internal.debuglogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.debuglogs.model.DebugLog;
import com.raldefen.realfire.ui.editor.apexeditor.model.DebugLogLevels;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The debug log jobs of a connection to the stand-in org, whose two logs date from 2024. */
class DebugLogServiceTest {
	private final DebugLogService service = new DebugLogService();
	private final NullProgressMonitor monitor = new NullProgressMonitor();
	private SalesforceConnection con;

	/**
	 * A new temp workspace per test, so each starts with an empty local log store.
	 */
	@BeforeEach
	void open(@TempDir Path workspace) throws Exception {
		con = StandInConnection.open(workspace);
	}

	@AfterEach
	void close() {
		StandInConnection.close();
	}

	@Test
	void fetchesTheServerLogsAndKeepsThemCached() {
		List<DebugLog> logs = service.fetchLogs(con, true, false, monitor);
		assertEquals(List.of("07L000000000001EAA", "07L000000000002EAA"), logs.stream().map(DebugLog::getId).sorted().toList());
		DebugLog first = logs.stream().filter(l -> l.getId().endsWith("1EAA")).findFirst().get();
		assertEquals("Ada Admin", first.getUserName());
		assertEquals(391, first.getLogLength());
		// The same list object comes back, not a fetch or a copy.
		assertSame(logs, service.fetchLogs(con, false, false, monitor));
	}

	/** A refresh whose window reaches back over logs fetched before keeps each log once. */
	@Test
	void aRefreshKeepsEachServerLogOnce() {
		service.fetchLogs(con, true, false, monitor);
		// Moving the last refresh time back to the start of 2024 makes the next refresh window
		// cover both logs already fetched.
		con.getCacheRegistry().setValue("debugLogsLastRefreshTime", ZonedDateTime.parse("2024-01-01T00:00:00Z"));
		List<DebugLog> logs = service.fetchLogs(con, true, false, monitor);
		// Equal distinct and total counts mean no id appears twice after the merge.
		assertEquals(logs.stream().map(DebugLog::getId).distinct().count(), logs.size());
	}

	@Test
	void savesAndRemovesALocalLog() throws Exception {
		DebugLog log = service.fetchLogs(con, true, false, monitor).get(0);
		// The body is written first, then the log is kept locally with its description.
		service.writeLogFile(con, log, "log body");
		service.addLogs(con, List.of(log), "kept");
		assertEquals("kept", service.getContent(con).getDebugLogs().get(0).getDescription());
		File saved = service.getLogFile(con, log);
		// The file may appear after the calls return, so the test waits up to 50 times 100 ms.
		for (int i = 0; i < 50 && !saved.exists(); i++)
			Thread.sleep(100);
		assertTrue(saved.exists());

		// Removing drops both the stored entry and its file.
		service.removeLogs(con, List.of(log));
		assertTrue(service.getContent(con).getDebugLogs().isEmpty());
		assertTrue(!saved.exists());
	}

	/** "Save the current debug log" of the Apex console keeps the run's log with its details. */
	@Test
	void savesTheLogOfAnApexRun() {
		DebugLog log = con.executeApex("System.debug('kept');", new DebugLogLevels(), true).getDebugLog();
		// Kept with a null description.
		service.addLogs(con, List.of(log), null);
		DebugLog saved = service.getContent(con).getDebugLogs().get(0);
		assertEquals("Ada Admin", saved.getUserName());
		// The saved entry keeps the user, the operation, a start time and a positive length from
		// the run's log.
		assertTrue(saved.getOperation().endsWith("executeAnonymous") && saved.getStartTime() != null && saved.getLogLength() > 0);
	}

	/** A log not cached yet comes from the org's own download page. */
	@Test
	void downloadsALogNotCachedYet() throws Exception {
		// Fetched by id alone, with no prior fetchLogs call in this test.
		File log = service.getLogFileById(con, "07L000000000001EAA");
		assertTrue(Files.readString(log.toPath()).contains("|USER_DEBUG|[1]|DEBUG|accounts: 4\n"));
	}

	/** Only logs older than the given days are deleted on the server. */
	@Test
	void deletesServerLogsOlderThanDays() {
		// Adds a log dated now, inside the 30-day window, while the two 2024 logs fall outside it.
		con.executeApex("System.debug('today');", new DebugLogLevels(), true);
		service.deleteLogsOlderThan(con, 30, monitor);
		List<DebugLog> left = service.fetchLogs(con, true, true, monitor);
		// Only the new executeAnonymous log is left.
		assertEquals(1, left.size());
		assertTrue(left.get(0).getOperation().endsWith("executeAnonymous"));
	}
}
