/*
 * Checks ActionsManager against the org registered as an extension. It covers clearing cached
 * object lists, clearing the workspace cache, and scheduling a job that restores read-only mode
 * later.
 */
package com.raldefen.realfire.internal.actions;

import static org.junit.jupiter.api.Assertions.*;

import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.Activator;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The actions that run without a dialog: cache clearing and the delayed read-only switch. */
class ActionsManagerTest {
	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();
	final ActionsManager actions = ActionsManager.INSTANCE;

	@Test
	void clearsObjectCachesOnlyWhenCachedPerSession() throws Exception {
		// Fetching the list writes the sobjects-list cache file that the clear calls then check
		// for.
		org.con.getSobjectsList(false);
		File list = new File(WorkspaceManager.instance.getCacheDir(org.con), "sobjects-list");
		assertTrue(list.exists());
		actions.clearObjectsCachePerSession(null); // per_week
		assertTrue(list.exists());
		// Under per_session the same call deletes the file. The finally block sets per_week back
		// so other tests start from it.
		Activator.getDefault().getPreferenceStore().setValue(Preferences.OBJECT_CACHE_PERIOD, "per_session");
		try {
			actions.clearObjectsCachePerSession(null);
		} finally {
			Activator.getDefault().getPreferenceStore().setValue(Preferences.OBJECT_CACHE_PERIOD, "per_week");
		}
		assertFalse(list.exists());
	}

	@Test
	void clearWorkspaceCacheDeletesTheSavedLayoutAndCacheDir() throws Exception {
		Path layout = org.workspace.resolve(".metadata/.plugins/org.eclipse.e4.workbench/workbench.xmi");
		Files.createDirectories(layout.getParent());
		Files.writeString(layout, "<x/>");
		Files.createDirectories(org.workspace.resolve("cache/a"));
		// Both the saved workbench layout and the whole cache folder must be gone, not just the
		// folder's contents.
		actions.clearWorkspaceCache();
		assertFalse(Files.exists(layout));
		assertFalse(Files.exists(org.workspace.resolve("cache")));
	}

	@Test
	void enableReadonlyLaterLiftsReadonlyAndReplacesTheScheduledJob() {
		org.con.getConfig().setReadonly(true);
		// Read-only is lifted at once, and the connection's job waits in SLEEPING until it is due.
		actions.enableReadonlyLater(List.of(org.con), 30);
		Job first = org.con.getJob();
		assertFalse(org.con.getConfig().isReadonly());
		assertEquals(Job.SLEEPING, first.getState());

		actions.enableReadonlyLater(List.of(org.con), 30);
		// A second call cancels the first job, which leaves it in NONE, and schedules a new one.
		// The new job is cancelled so it cannot fire after the test.
		assertEquals(Job.NONE, first.getState());
		assertNotSame(first, org.con.getJob());
		org.con.getJob().cancel();
	}
}
