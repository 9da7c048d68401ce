package com.raldefen.realfire.internal.startup;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.LicenseServer;
import standin.OrgServer;

/**
 * The start-up's network check reaches the login host and the licence server named by the settings
 * (realfire.loginUrl, realfire.server.url), and fails when one of them is down.
 */
class NetworkCheckTest {

	@AfterEach
	void clearSettings() {
		System.clearProperty("realfire.loginUrl");
		System.clearProperty("realfire.server.url");
	}

	@Test
	void needsBothTheLoginHostAndTheLicenceServer() throws IOException {
		HttpServer org = OrgServer.start(0), licence = LicenseServer.start(0);
		try {
			System.setProperty("realfire.loginUrl", "http://localhost:" + org.getAddress().getPort());
			System.setProperty("realfire.server.url", "http://localhost:" + licence.getAddress().getPort());
			assertTrue(NetworkConnectionErrorDialog.isInternetAvailable());

			licence.stop(0);
			assertFalse(NetworkConnectionErrorDialog.isInternetAvailable());
		} finally {
			org.stop(0);
			licence.stop(0);
		}
	}
}
