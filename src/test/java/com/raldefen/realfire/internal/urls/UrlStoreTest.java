/*
 * Works on the UrlStore singleton in a static temporary workspace. The first test saves whole
 * UrlEntries sets. It checks that findBySobject matches record urls by object without regard to
 * case but skips unnamed ones, that getConnectionUrls leaves out record entries and entries
 * without a url, and that the urls file holds the saved data. The second test opens
 * ManageUrlsDialog without blocking, adds a row and clears its Type through the column's editor
 * setter by reflection, then closes the dialog and checks that the store is unchanged.
 */
package com.raldefen.realfire.internal.urls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.urls.model.UrlEntries;
import com.raldefen.realfire.internal.urls.model.UrlEntry;
import com.raldefen.realfire.internal.urls.model.UrlType;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The custom urls: saved in the workspace, found by object, and the connection urls among them. */
class UrlStoreTest {
	/**
	 * Shared by both tests; each test saves its own entries first, so neither depends on what the
	 * other left behind.
	 */
	@TempDir
	static Path workspace;

	@Test
	void savesAndFindsUrls() throws Exception {
		StandInConnection.useWorkspace(workspace);
		UrlStore store = UrlStore.INSTANCE;
		UrlEntry setup = new UrlEntry().setName("Setup").setUrl("/lightning/setup/SetupOneHome/home");
		store.save(new UrlEntries().addEntry(setup));
		// An entry that has a name and a url but no type counts as a connection url.
		assertEquals(List.of(setup), store.getConnectionUrls());

		UrlEntry accounts = new UrlEntry().setType(UrlType.record).setName("Accounts").setSobject("Account")
				.setUrl("/lightning/o/Account/list");
		// This entry has the same object in lower case but no name, and findBySobject leaves it
		// out.
		UrlEntry unnamed = new UrlEntry().setType(UrlType.record).setSobject("account").setUrl("/x");
		UrlEntry home = new UrlEntry().setName("Home").setUrl("/lightning/page/home");
		UrlEntry noUrl = new UrlEntry().setName("Reports");
		store.save(new UrlEntries().addEntry(setup).addEntry(accounts).addEntry(unnamed).addEntry(home).addEntry(noUrl));
		assertEquals(List.of(accounts), store.findBySobject("ACCOUNT"));
		// accounts and unnamed are record urls and noUrl has no url, so only setup and home
		// remain, in the order they were saved.
		assertEquals(List.of(setup, home), store.getConnectionUrls());
		assertTrue(Files.readString(Path.of(WorkspaceManager.instance.getUrlsPath())).contains("/lightning/o/Account/list"));
	}

	/** Rows added and edited in Manage Urls, then cancelled, stay out of the store. */
	@Test
	void cancelledEditsInManageUrlsAreNotKept() throws Exception {
		StandInConnection.useWorkspace(workspace);
		UrlEntry setup = new UrlEntry().setName("Setup").setUrl("/lightning/setup/SetupOneHome/home");
		UrlStore.INSTANCE.save(new UrlEntries().addEntry(setup));
		Shell parent = new Shell();
		ManageUrlsDialog dialog = new ManageUrlsDialog(parent);
		// With blocking off, open() returns at once instead of running the dialog's event loop, so
		// the test can act on the open dialog.
		dialog.setBlockOnOpen(false);
		try {
			dialog.open();
			Method addEntry = ManageUrlsDialog.class.getDeclaredMethod("addEntry");
			addEntry.setAccessible(true);
			// addEntry is private; the row it adds follows the existing setup row, which is why
			// the new row is read at index 1.
			addEntry.invoke(dialog);
			// The Type editor's blank entry hands the column null
			DatatableViewer<?> viewer = (DatatableViewer<?>) field(ManageUrlsDialog.class, dialog, "table");
			UrlEntry added = (UrlEntry) viewer.getRecords().get(1);
			@SuppressWarnings("unchecked")
			DataTableBuilder<UrlEntry> config = (DataTableBuilder<UrlEntry>) field(DatatableViewer.class, viewer, "config");
			config.getColumns().stream().filter(c -> c.getUILabel().equals("Type")).findFirst().get()
					.getEditorValueSetter().accept(added, null);
			assertNull(added.getType());
		} finally {
			// Closing without OK is the cancel under test; it sits in finally so the dialog closes
			// even if an assertion fails.
			dialog.close();
			parent.dispose();
		}
		// Only the entry saved before the dialog opened remains, so the added row never reached
		// the store.
		assertEquals(List.of(setup), UrlStore.INSTANCE.getEntries().getEntries());
	}

	/**
	 * getDeclaredField does not search superclasses, so type must be the class that declares the
	 * field, as with DatatableViewer for config.
	 */
	private static Object field(Class<?> type, Object target, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}
}
