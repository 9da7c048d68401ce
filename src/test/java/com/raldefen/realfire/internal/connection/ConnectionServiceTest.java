/*
 * Works against ConnectionService.INSTANCE with the org from StandInConnection.Listed. The tests
 * cover saving settings to the org's connection.json and reading them back through a fresh
 * service, which secrets survive an auth type change or a master password reset, name checks, and
 * the licence check on connecting and exporting. The tests that change the shared connection
 * config restore it in finally, so the others see it as it was.
 */
package com.raldefen.realfire.internal.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.license.features.LicenseException;
import com.raldefen.realfire.internal.masterpassword.MasterPasswordManager;
import com.raldefen.realfire.ui.model.AuthType;
import com.raldefen.realfire.ui.model.ConnectionConfig;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The connection list's jobs: saving to and loading from the workspace, secrets, names. */
class ConnectionServiceTest {
	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();
	private final ConnectionService cs = ConnectionService.INSTANCE;

	/** Saved settings and the password (encrypted under the master password) come back at the next start. */
	@Test
	void savesAndReloadsConnections() throws Exception {
		MasterPasswordManager.INSTANCE.initMasterPassword("master");
		cs.setConnectionPassword(org.con, "standin");
		cs.markReadonly(org.con);
		try {
			// The password was stored encrypted, so its plain text must not appear in the saved
			// file.
			String json = Files.readString(org.workspace.resolve("Stand-in/connection.json"));
			assertFalse(json.contains("standin"));

			// The private constructor gives a fresh service that loads the saved connections
			// again.
			Constructor<ConnectionService> start = ConnectionService.class.getDeclaredConstructor();
			start.setAccessible(true);
			ConnectionService reloaded = start.newInstance();
			ConnectionConfig cfg = reloaded.requireByName("STAND-IN").getConfig();
			assertTrue(cfg.isReadonly());
			assertEquals("standin", reloaded.getPassword(cfg));
		} finally {
			cs.clearReadonly(org.con);
		}
	}

	/** Updating keeps only the secrets of the auth type; a master password reset clears them all. */
	@Test
	void keepsSecretsOfTheAuthTypeAndClearsThemOnReset() {
		ConnectionConfig cfg = org.con.getConfig();
		MasterPasswordManager.INSTANCE.initMasterPassword("master");
		cs.setConnectionPassword(org.con, "standin");
		cs.setAccessToken(cfg, "token");
		try {
			// Under oauth the update drops the password and keeps the access token.
			cfg.setAuthType(AuthType.oauth);
			cs.updateConnection(cfg);
			assertNull(cs.getPassword(cfg));
			assertEquals("token", cs.getAccessToken(cfg));

			cs.setConnectionPassword(org.con, "standin");
			// After a new master password, clearAllSecrets removes both the password and the
			// token.
			MasterPasswordManager.INSTANCE.initMasterPassword("new");
			cs.clearAllSecrets();
			assertNull(cs.getPassword(cfg));
			assertNull(cs.getAccessToken(cfg));
		} finally {
			// Restores the config shared with the other tests.
			cfg.setAuthType(null);
		}
	}

	@Test
	void rejectsBadOrTakenNames() {
		List<String> messages = new ArrayList<>();
		Consumer<StatusMessage> msg = m -> messages.add(m.getMessage());
		ConnectionConfig cfg = new ConnectionConfig();
		// With the third argument true a blank name passes; with false it fails and adds a
		// message.
		assertTrue(cs.validateName(cfg, " ", true, msg));
		assertFalse(cs.validateName(cfg, " ", false, msg));
		assertFalse(cs.validateName(cfg, "RFCommon", false, msg));
		assertFalse(cs.validateName(cfg, "a/b", false, msg));
		assertFalse(cs.validateName(cfg, " stand-IN ", false, msg));
		// Four failing calls give one message each; the passing first call adds none.
		assertEquals(4, messages.size());
		assertTrue(messages.get(3).contains("[stand-IN]"));
		assertEquals("Stand-in1", cs.uniqueName("Stand-in"));
	}

	/** Connecting and the attachment jobs need a licence; none is stored here. */
	@Test
	void refusesWithoutLicence() {
		// A new production connection of its own that has never been connected.
		SalesforceConnection con = new SalesforceConnection(new ConnectionConfig().setName("Other").setOrgType(OrgType.production));
		assertThrows(LicenseException.class, () -> con.connect(new NullProgressMonitor()));
		assertThrows(LicenseException.class, () -> cs.exportAttachments(org.con, List.of()));
		// The failed connect leaves it disconnected.
		assertFalse(con.isConnected());
	}
}
