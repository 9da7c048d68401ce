/*
 * Points the workspace at one JUnit temporary folder before all tests, then checks the shared
 * singletons WorkspaceManager, TextHistoryService, ExecutionHistoryService and GitService against
 * files under it. JSON is written by relative path and read back by full path. Unique file names
 * get numeric suffixes. Unreadable JSON is either kept or replaced, depending on the reader. Text
 * and execution histories merge repeats and are saved at once. Git branches are listed and checked
 * out in a repository built with JGit. Because the singletons keep state across tests, the
 * execution history test empties its list both before and after it runs.
 */
package com.raldefen.realfire.internal.workspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.view.executionhistory.model.ExecutionHistoryItem;
import com.raldefen.realfire.internal.workspace.model.TextHistoryContent;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Settings and history files the program writes into its workspace and reads back, and the Git jobs. */
class WorkspaceServicesTest {
	@TempDir
	static Path ws;
	private final WorkspaceManager wm = WorkspaceManager.instance;

	@BeforeAll
	static void workspace() throws Exception {
		StandInConnection.useWorkspace(ws);
	}

	@Test
	void writesAndReadsJsonAndCreatesUniqueFiles() {
		// writeJson takes a path relative to the workspace root, while readJson below takes a full
		// path from getSettingsDir. Both reach the same file, so getSettingsDir is
		// rfcommon/settings under the workspace.
		wm.writeJson("rfcommon/settings/x.json", Map.of("a", 1));
		assertTrue(new File(ws.toFile(), "rfcommon/settings/x.json").exists());
		// assertEquals with the int 1 boxes it, so the parsed value must be an Integer equal to 1.
		assertEquals(1, wm.readJson(wm.getSettingsDir() + "/x.json", Map.class).get("a"));

		// The first call gets the plain name query.sql. The second finds that name taken and gets
		// query2.sql, so numbering starts at 2.
		String first = wm.createUniqueFile("query", null, "sql", "select 1");
		String second = wm.createUniqueFile("query", null, "sql", null);
		assertEquals(wm.getFilesDir() + "/query.sql", first);
		assertEquals(wm.getFilesDir() + "/query2.sql", second);
		assertEquals("select 1", Dtils.readFile(first));
	}

	/** An unparseable file reads as null and is kept by readJson, but is deleted and replaced by readJsonOrNew. */
	@Test
	void unreadableJsonIsKeptOrReplaced() {
		String path = wm.getSettingsDir() + "/bad.json";
		Dtils.writeFile(path, "{not json");
		// readJson returns null for unparseable content and leaves the file in place.
		assertNull(wm.readJson(path, TextHistoryContent.class));
		assertTrue(new File(path).exists());
		// readJsonOrNew deletes the bad file and returns a new object whose entries start empty.
		assertTrue(wm.readJsonOrNew(path, TextHistoryContent.class).entries.isEmpty());
		assertFalse(new File(path).exists());
		// The file is gone by now, so this checks that readJsonList on a missing path yields an
		// empty list, not null.
		assertTrue(wm.readJsonList(path, String.class).isEmpty());
	}

	@Test
	void keepsTextHistory() {
		TextHistoryService h = TextHistoryService.instance;
		h.addEntry("url", "/a");
		h.addEntry("url", "/b");
		h.addEntry("url", "/a");
		// Of the four adds, the repeated /a is stored once and the blank entry is dropped, leaving
		// two entries.
		h.addEntry("url", " ");
		assertEquals(List.of("/a", "/b"), h.getHistory("url"));
		// Each add is saved immediately to the text history file, which holds the same list.
		assertEquals(List.of("/a", "/b"), wm.readJson(wm.getTextHistoryPath(), TextHistoryContent.class).getHistory("url"));
		h.clearHistory("url");
		// url was the only key, so clearing it leaves the saved entries empty.
		assertTrue(wm.readJson(wm.getTextHistoryPath(), TextHistoryContent.class).entries.isEmpty());
	}

	@Test
	void keepsExecutionHistory() {
		ExecutionHistoryService s = ExecutionHistoryService.instance;
		// A copy of the item list is passed rather than the live list.
		s.removeItems(new ArrayList<>(s.getItems()));
		s.addItem("Dev", "SELECT Id FROM Account", null);
		// This text differs only by a trailing space, so it merges into the first Account item,
		// which then records one prior execution. Three adds therefore give two items, newest
		// first: index 0 is Contact and index 1 is Account.
		s.addItem("Dev", "SELECT Id FROM Account ", "SELECT Id FROM Account");
		s.addItem("Dev", "SELECT Id FROM Contact", "SELECT Id FROM Contact WHERE x = 1");
		assertEquals(2, s.getItems().size());
		ExecutionHistoryItem account = s.getItems().get(1);
		assertEquals("SELECT Id FROM Account", account.getText());
		assertEquals(1, account.getPriorExecutions().size());
		assertNull(account.getProcessedScript());

		// The name DEV is in upper case, yet the Dev items move to Dev2, so the old name is
		// matched without regard to case.
		s.renameConnection("DEV", "Dev2");
		// Removes index 0, the Contact item, leaving only the Account item to compare with the
		// saved file by id.
		s.removeItems(List.of(s.getItems().get(0)));
		List<ExecutionHistoryItem> saved = wm.getExecutionHistory();
		assertEquals(1, saved.size());
		assertEquals("Dev2", saved.get(0).getConnection());
		assertEquals(account.getId(), saved.get(0).getId());
		s.removeItems(new ArrayList<>(s.getItems()));
	}

	@Test
	void listsAndChecksOutGitBranches() throws Exception {
		File repo = ws.resolve("repo").toFile();
		// setInitialBranch fixes the main branch name. The empty, unsigned commit gives HEAD a
		// commit, so a branch can be created. The Git handle is closed before GitService opens the
		// folder.
		try (Git git = Git.init().setDirectory(repo).setInitialBranch("main").call()) {
			git.commit().setMessage("init").setAllowEmpty(true).setSign(false).call();
			git.branchCreate().setName("feature").call();
		}
		GitService g = GitService.instance;
		String path = repo.getPath();
		assertTrue(g.isRepository(path));
		assertFalse(g.isRepository(ws.resolve("none").toString()));
		// getBranches returns short names; here feature comes before main.
		assertEquals(List.of("feature", "main"), g.getBranches(path));
		g.checkout(path, "feature");
		assertEquals("feature", g.getCurrentBranch(path));
		// Checking out a branch that does not exist throws BusinessException.
		assertThrows(BusinessException.class, () -> g.checkout(path, "nope"));
	}
}
