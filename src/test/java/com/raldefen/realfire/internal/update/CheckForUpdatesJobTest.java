package com.raldefen.realfire.internal.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.settings.DebugSettings;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.LicenseServer;

/** The automatic update check asks the licence and update server, which offers nothing here. */
class CheckForUpdatesJobTest {

	@Test
	void findsNoUpdateAndWaitsAWeek(@TempDir Path workspace) throws Exception {
		StandInConnection.useWorkspace(workspace);
		DebugSettings.INSTANCE.reload();
		HttpServer server = LicenseServer.start(0);
		System.setProperty("realfire.server.url", "http://localhost:" + server.getAddress().getPort());
		try {
			assertTrue(DebugSettings.INSTANCE.isUpdateCheckDue());
			assertEquals(Status.OK_STATUS, new CheckForUpdatesJob(false).run(new NullProgressMonitor()));
			// the answer was read (a failure leaves the check due) and the next check is set ahead
			assertFalse(DebugSettings.INSTANCE.isUpdateCheckDue());
			assertFalse(DataloaderUpdater.INSTANCE.isUpdateInProgress());
		} finally {
			System.clearProperty("realfire.server.url");
			server.stop(0);
			DebugSettings.INSTANCE.reload();
		}
	}
}
