/*
 * Exercises the shared SavedScriptManager instance against a temporary workspace. Each test adds
 * scripts through the manager, calls one operation (listing by connection or object, removal,
 * connection rename, folder moves, export and import, or licence-guarded creation), then checks
 * both the in-memory list and the text of the saved scripts file. Because the manager is a single
 * instance, its state carries over between tests, so clear() empties its list and saves before
 * each one. The helpers build scripts, reduce lists to names for comparison, and read the file
 * that the manager writes.
 */
package com.raldefen.realfire.internal.savedscripts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.core.exception.ValEx;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.license.features.LicenseException;
import com.raldefen.realfire.internal.savedscripts.model.SavedScript;
import com.raldefen.realfire.internal.savedscripts.model.SavedScriptImportType;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.model.ConnectionConfig;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Saved Scripts as the view, editors and dialogs use them, stored in a temp workspace. */
class SavedScriptManagerTest {
	@TempDir
	static Path ws;
	/**
	 * This is the singleton, so its script list outlives each test unless clear() empties it.
	 */
	private final SavedScriptManager m = SavedScriptManager.instance;
	/**
	 * The connection is named Dev, yet scripts that list "dev" are still returned for it, so
	 * connection names compare without regard to case.
	 */
	private final SalesforceConnection dev = new SalesforceConnection(new ConnectionConfig().setName("Dev"));

	@BeforeAll
	static void workspace() throws Exception {
		// Runs once, before the first clear() saves anything.
		StandInConnection.useWorkspace(ws);
	}

	@BeforeEach
	void clear() {
		// The tests treat getAllScripts() as the manager's own list, so clearing it empties the
		// manager; save() then writes the empty list, and savedFile() starts each test from
		// nothing.
		m.getAllScripts().clear();
		m.save();
	}

	/**
	 * With no conns the connection list is empty, and such a script is listed for every
	 * connection, as Debug is for Dev.
	 */
	private static SavedScript script(String name, String text, String... conns) {
		return new SavedScript().setName(name).setText(text).setConnections(Dtils.listOf(conns));
	}

	private static List<String> names(List<SavedScript> list) {
		return list.stream().map(SavedScript::getName).collect(Collectors.toList());
	}

	/**
	 * Reads the file at the workspace's saved scripts path, to check what each operation wrote to
	 * disk.
	 */
	private String savedFile() {
		return Dtils.readFile(WorkspaceManager.instance.getSavedScriptsPath());
	}

	@Test
	void addsScriptsAndListsThemPerConnectionAndObject() {
		SavedScript acc = script("Accounts", "SELECT Id FROM Account", "dev").setSobject("Account");
		// Debug has no connections and Prod only belongs to Prod, so Dev's list holds Accounts and
		// Debug.
		m.addScript(acc).addScript(script("Debug", "System.debug(1);")).addScript(script("Prod only", "SELECT Id FROM Lead", "Prod"));
		assertEquals(List.of("Accounts", "Debug"), names(m.listForConnection(dev)));
		// Object and name lookups ignore case: "account", "ACCOUNT" and "accounts" all find acc.
		assertEquals(List.of(acc), m.listForSobject(dev, "account"));
		assertSame(acc, m.findScript(dev, "ACCOUNT", "accounts"));
		// A script for another connection is still written to the file, even though Dev's lists
		// leave it out.
		assertTrue(savedFile().contains("Prod only"));
	}

	@Test
	void removesScriptById() {
		SavedScript a = script("A", "x");
		m.addScript(a).addScript(script("B", "y"));
		// Removal goes by id, and the assertions check that this same id is gone from the saved
		// file.
		m.removeScript(a.getId());
		assertEquals(List.of("B"), names(m.getAllScripts()));
		assertTrue(!savedFile().contains(a.getId()));
	}

	@Test
	void renamesConnectionInScripts() {
		m.addScript(script("A", "x", "DEV", "Other"));
		// The old name "dev" matches the stored "DEV" without regard to case; the position in the
		// list is kept, and Other is left alone.
		m.renameConnection("dev", "Dev2");
		assertEquals(List.of("Dev2", "Other"), m.getAllScripts().get(0).getConnections());
		assertTrue(savedFile().contains("Dev2"));
	}

	@Test
	void movesScriptsToFoldersAndBuildsTheFolderTree() {
		SavedScript a = script("A", "x"), b = script("B", "y");
		m.addScript(a).addScript(b).addScript(script("C", "z"));
		m.moveToFolder("Work/Sql", List.of(a));
		// This path differs from the one above only in case, so both scripts land in one folder.
		m.moveToFolder("work/sql", List.of(b));
		assertEquals(1, m.getFolderNames().size());
		FolderNode root = m.buildFolderTree();
		// The root holds the folder branch plus a node for scripts with no folder (C);
		// findChild("<blank>") returns that node, and its path is null.
		assertEquals(2, root.getChildren().size());
		assertNull(root.findChild("<blank>").getPath());
		// Child lookup ignores case too; the path is lowercased before comparing because either
		// spelling may be the one kept.
		assertEquals("work/sql", root.findChild("WORK").findChild("Sql").getPath().toLowerCase());
		assertTrue(savedFile().contains("work/sql"));
	}

	@Test
	void exportsAndImportsScripts() {
		String file = ws.resolve("export.json").toString();
		m.addScript(script("Q1", "SELECT Id FROM Account").setFolder("Work"));
		// The export captures the original text; the local copy is then changed and saved so that
		// the import has something to overwrite.
		m.exportTo(file);
		m.getAllScripts().get(0).setText("changed");
		m.save();

		// overwrite replaces the same-named script with the exported one and reports how many
		// scripts it imported.
		assertEquals("Imported 1 scripts", m.importFrom(file, SavedScriptImportType.overwrite));
		assertEquals("SELECT Id FROM Account", m.getAllScripts().get(0).getText());
		assertTrue(!savedFile().contains("changed"));

		// addDuplicate keeps the existing Q1 and adds a second script under the same name.
		m.importFrom(file, SavedScriptImportType.addDuplicate);
		assertEquals(List.of("Q1", "Q1"), names(m.getAllScripts()));
	}

	/** A file whose scripts are all ignored (same name under "ignore", or blank text) imports nothing and says so. */
	@Test
	void importOfNothingFails() {
		String file = ws.resolve("export2.json").toString();
		m.addScript(script("Q1", "SELECT Id FROM Account")).addScript(script("Blank", " "));
		m.exportTo(file);
		m.removeScript(m.getAllScripts().get(0).getId());
		assertThrows(ValEx.class, () -> m.importFrom(file, SavedScriptImportType.ignore));
		// The refused import leaves Q1 as the only script.
		assertEquals(List.of("Q1"), names(m.getAllScripts()));
	}

	/** Creating and copying scripts need an Essential+ licence; without one they refuse before any dialog opens. */
	@Test
	void createAndCopyRefuseWithoutLicence() {
		SavedScript a = script("A", "x");
		m.addScript(a);
		assertThrows(LicenseException.class, () -> m.createScript(dev, "Work"));
		assertThrows(LicenseException.class, () -> m.copyScript(a));
		// Neither refused call added a new script or a copy to the list.
		assertEquals(List.of(a), m.getAllScripts());
	}
}
