/*
 * Sets the preferred recent-file count to 2, then adds, re-adds, removes and clears paths in the
 * RecentFilesManager singleton. Each step checks the manager's list or what WorkspaceManager has
 * saved.
 */
package com.raldefen.realfire.internal.recent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.recent.model.RecentFileItem;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.Activator;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The recent files list: newest first, no duplicates, cut to the preferred count, saved in the workspace. */
class RecentFilesManagerTest {
	@Test
	void addsMovesTrimsRemovesAndSavesRecentFiles(@TempDir Path workspace) throws Exception {
		StandInConnection.useWorkspace(workspace);
		Activator.getDefault().getPreferenceStore().setValue(Preferences.RECENT_FILES_COUNT, 2);
		RecentFilesManager recent = RecentFilesManager.INSTANCE;
		// The manager is a singleton, so it is cleared first to drop entries left by earlier runs.
		recent.clear();
		Path a = Files.createFile(workspace.resolve("a.soql")), dir = Files.createDirectory(workspace.resolve("dir"));
		// Traced newest first: a, c.apex, dir. The earlier a is dropped as a duplicate, and the
		// cut to 2 leaves a then c.apex. c.apex does not exist on disk and is still kept.
		recent.addPaths(List.of(a.toString(), dir.toString(), workspace.resolve("c.apex").toString(), a.toString()));
		assertEquals(List.of(a.toString(), workspace.resolve("c.apex").toString()), recent.getFilePaths());

		// dir becomes the newest entry and is marked a folder because it is a directory.
		recent.addPath(dir.toString());
		assertTrue(recent.getItems().get(0).isFolder());
		recent.removeFile(a.toString());
		// After the removal only dir remains, and the check reads it from WorkspaceManager, so the
		// change must already be saved.
		assertEquals(List.of(dir.toString()),
				WorkspaceManager.instance.getRecentFiles().stream().map(RecentFileItem::getFile).toList());
		recent.clear();
		assertTrue(WorkspaceManager.instance.getRecentFiles().isEmpty());
	}
}
