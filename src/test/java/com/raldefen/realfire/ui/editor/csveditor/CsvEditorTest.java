package com.raldefen.realfire.ui.editor.csveditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.realfire.internal.common.grid.GridMenus;
import com.raldefen.realfire.internal.connection.StandInConnection;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.edit.command.UpdateDataCommand;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * New CSV File opens the CSV editor on a path it has just cleared: the grid starts empty and its menu,
 * from the corner or a header, adds columns and rows; an existing file opens as it is.
 */
class CsvEditorTest {
	@TempDir
	Path dir;

	private final Shell shell = new Shell();

	@AfterEach
	void dispose() {
		shell.dispose();
	}

	private CsvEditor open(File file) throws Exception {
		StandInConnection.useWorkspace(dir);
		IEditorSite site = (IEditorSite) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IEditorSite.class },
				(proxy, method, args) -> null);
		CsvEditor editor = new CsvEditor();
		editor.init(site, new FileStoreEditorInput(new LocalFile(file)));
		editor.createPartControl(shell);
		shell.setSize(500, 300);
		shell.layout(true, true);
		return editor;
	}

	/** The entries of the grid's menu after a right click at x, y. */
	private List<String> rightClick(int x, int y) throws Exception {
		return GridMenus.rightClick((NatTable) shell.getChildren()[0], x, y);
	}

	@Test
	void aNewFileStartsEmptyAndItsCornerMenuAddsColumns() throws Exception {
		File missing = dir.resolve("csv-file.csv").toFile();
		assertFalse(open(missing).isDirty());
		assertEquals(0, missing.length());
		assertTrue(rightClick(5, 5).contains("Add Column"));
	}

	@Test
	void anExistingFileOpensAsItIsWithItsRowMenu() throws Exception {
		File existing = Files.write(dir.resolve("b.csv"), "A,B\n1,2\n".getBytes(StandardCharsets.UTF_8)).toFile();
		assertFalse(open(existing).isDirty());
		assertEquals("A,B\n1,2\n", Files.readString(existing.toPath()));
		assertTrue(rightClick(80, 35).contains("Duplicate Row"));
	}

	/** The tab's "*", Save and the question on closing follow PROP_DIRTY, which an edit fires. */
	@Test
	void anEditInTheGridMakesTheEditorDirty() throws Exception {
		File existing = Files.write(dir.resolve("c.csv"), "A,B\n1,2\n".getBytes(StandardCharsets.UTF_8)).toFile();
		CsvEditor editor = open(existing);
		List<Integer> fired = new ArrayList<>();
		editor.addPropertyListener((source, id) -> fired.add(id));
		NatTable table = (NatTable) shell.getChildren()[0];
		table.doCommand(new UpdateDataCommand(table, table.getColumnPositionByX(80), table.getRowPositionByY(35), "9"));
		assertTrue(editor.isDirty());
		assertEquals(List.of(IEditorPart.PROP_DIRTY), fired);
	}
}
