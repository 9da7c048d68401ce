/*
 * Runs DebugLogStreamingJob as a scheduled Eclipse job on the registered connection, with an
 * editor that completes a future with the first batch of logs it receives and ignores status text.
 * The test waits at most 8 seconds for that batch. It then cancels and stops the job in finally,
 * whether or not the asserts pass.
 */
package com.raldefen.realfire.internal.debuglogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.debuglogs.model.DebugLog;
import com.raldefen.realfire.ui.editor.apexeditor.model.DebugLogLevels;
import com.raldefen.realfire.ui.editor.debuglogeditor.DebugLogStreamingEditor;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The log streaming editor's job polls the server and pushes the logs of its user that are new since the last check. */
class DebugLogStreamingJobTest {
	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();

	@Test
	void pushesTheNewLogsOfItsUserOnly() throws Exception {
		// Adds a new admin log, so the batch since April should hold an older admin log and this
		// one.
		org.con.executeApex("System.debug('streamed');", new DebugLogLevels(), true);
		CompletableFuture<List<DebugLog>> pushed = new CompletableFuture<>();
		DebugLogStreamingEditor editor = new DebugLogStreamingEditor() {
			@Override
			public void setNewLogs(List<DebugLog> newLogs) {
				// complete keeps only the first batch; later pushes leave the future unchanged.
				pushed.complete(newLogs);
			}

			@Override
			public void setStatus(String status) {
			}
		};
		// Only the username and id are set; the pushed logs are matched against this id.
		UserRecord admin = (UserRecord) new UserRecord().setUsername("admin@standin.example").setId("005000000000001AAA");
		// of the stand-in's two logs from April 2024, the first is the admin's, the second another user's
		DebugLogStreamingJob job = new DebugLogStreamingJob(org.con, admin, editor)
				.setLastChecked(ZonedDateTime.parse("2024-04-01T00:00:00Z"));
		job.schedule();
		try {
			List<DebugLog> logs = pushed.get(8, TimeUnit.SECONDS);
			// Two logs, both the admin's, so the other user's April log is left out.
			assertEquals(2, logs.size());
			assertTrue(logs.stream().allMatch(l -> l.getUserId().equals("005000000000001AAA")));
			assertTrue(logs.stream().anyMatch(l -> l.getOperation().endsWith("executeAnonymous")));
		} finally {
			job.cancel();
			job.stop();
		}
	}
}
