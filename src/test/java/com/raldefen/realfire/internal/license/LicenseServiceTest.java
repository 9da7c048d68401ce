/*
 * Starts LicenseServer on a free port and points realfire.server.url at it. It checks that
 * activation returns the server's refusal text, refresh returns null and the service stays in the
 * free edition. The finally block clears the property and stops the server, so later tests see
 * neither.
 */
package com.raldefen.realfire.internal.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.license.model.NewLicense;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.LicenseServer;

/**
 * The licence screen's requests against the licence server of the setting (realfire.server.url),
 * here the stand-in that refuses: the refusal is shown and no licence is stored.
 */
class LicenseServiceTest {

	@Test
	void activationAndRefreshAreRefusedAndStoreNoLicence(@TempDir Path workspace) throws Exception {
		StandInConnection.useWorkspace(workspace);
		// Port 0 lets the operating system choose a free port; the chosen one is read back from
		// the server's address.
		HttpServer server = LicenseServer.start(0);
		System.setProperty("realfire.server.url", "http://localhost:" + server.getAddress().getPort());
		try {
			NewLicense keys = new NewLicense().setFirstName("Ada").setLicenseKey("key").setActivationKey("activation");
			assertEquals("Refused: the licence server is a stand-in and grants no licence.",
					LicenseService.INSTANCE.activateLicense(keys));
			// The refused activation stored nothing, so refresh yields null and isFreeEdition
			// still holds.
			assertNull(LicenseService.INSTANCE.refreshLicense());
			assertTrue(LicenseService.INSTANCE.isFreeEdition());
		} finally {
			System.clearProperty("realfire.server.url");
			server.stop(0);
		}
	}
}
