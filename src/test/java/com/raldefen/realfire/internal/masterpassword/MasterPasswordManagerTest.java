/*
 * Runs the MasterPasswordManager singleton through setting, checking, replacing and loading a
 * master password, in a temporary workspace. The settings file must not hold the plain password.
 * Verification is case-sensitive, rejects a blank, and accepts only the latest password once a
 * second one is set. After loadPassword, encrypt and decrypt round-trip a value.
 */
package com.raldefen.realfire.internal.masterpassword;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Setting the master password and checking it on unlock; only a salt and a verification secret are kept. */
class MasterPasswordManagerTest {
	@TempDir
	static Path ws;

	@BeforeAll
	static void workspace() throws Exception {
		StandInConnection.useWorkspace(ws);
	}

	@Test
	void setsVerifiesAndResetsTheMasterPassword() throws Exception {
		MasterPasswordManager m = MasterPasswordManager.INSTANCE;
		m.initMasterPassword("first");
		assertTrue(m.isPasswordConfigured());
		// The settings file is read as text and checked only for the literal "first", so any
		// stored form that avoids that substring passes.
		assertFalse(Files.readString(Path.of(WorkspaceManager.instance.getAppSettingsPath())).contains("first"));
		assertTrue(m.verifyPassword("first"));
		assertFalse(m.verifyPassword("First"));
		assertFalse(m.verifyPassword(" "));

		m.initMasterPassword("second");
		assertFalse(m.verifyPassword("first"));
		assertTrue(m.verifyPassword("second"));
		m.loadPassword("second");
		assertEquals("secret", m.decrypt(m.encrypt("secret")));
	}
}
