package com.raldefen.realfire.ui.editor.csveditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** New CSV File opens the CSV editor on a path it has just cleared; an existing file opens as it is. */
class CsvEditorTest {
	@TempDir
	Path dir;

	private CsvEditor open(File file, Shell shell) throws Exception {
		IEditorSite site = (IEditorSite) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IEditorSite.class },
				(proxy, method, args) -> null);
		CsvEditor editor = new CsvEditor();
		editor.init(site, new FileStoreEditorInput(new LocalFile(file)));
		editor.createPartControl(shell);
		return editor;
	}

	@Test
	void opensAMissingFileEmptyAndSavesAnExistingOne() throws Exception {
		Shell shell = new Shell();
		try {
			File missing = dir.resolve("csv-file.csv").toFile();
			assertFalse(open(missing, shell).isDirty());
			assertEquals(0, missing.length());

			File existing = Files.write(dir.resolve("b.csv"), "A,B\n1,2\n".getBytes(StandardCharsets.UTF_8)).toFile();
			assertFalse(open(existing, new Shell(shell)).isDirty());
			assertEquals("A,B\n1,2\n", Files.readString(existing.toPath()));
		} finally {
			shell.dispose();
		}
	}
}
