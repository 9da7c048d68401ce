/*
 * Lets the user pick several files and opens each one after checking that it exists. With
 * openInEditor false, the file goes to the system's default program. Otherwise it opens in an
 * editor: the package.xml editor when FileTypesService reports the file as package.xml, else the
 * editor the IDE picks for the file store.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.Utils;

import java.io.File;
import java.util.Arrays;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

/**
 * Opens local files: in the editor registered for each (the package.xml editor for files remembered
 * as package.xml), or with the system's default program.
 */
public class RealfireOpenLocalFileHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		FileDialog dialog = new FileDialog(Utils.getModalShell(), SWT.OPEN | SWT.MULTI);
		dialog.setText("Open Files");
		if (dialog.open() == null)
			return;
		// Every pick is opened in an editor, because true is passed; each name is joined with the
		// filter path and made absolute.
		Arrays.stream(dialog.getFileNames())
				.forEach(name -> openFileInEditor(new File(dialog.getFilterPath(), name).getAbsolutePath(), true));
	}

	public void openFileInEditor(String file, boolean openInEditor) {
		File localFile = new File(file);
		// A missing file shows an error and stops before either way of opening.
		if (!localFile.exists()) {
			Utils.showError("Cannot open file", "File " + file + " does not exist");
			return;
		}
		if (!openInEditor) {
			Utils.openWithDefaultApp(file);
			return;
		}
		try {
			IFileStore store = EFS.getLocalFileSystem().getStore(localFile.toURI());
			if (FileTypesService.instance.isPackageXml(localFile))
				IDE.openEditor(Utils.getActivePage2(), store.toURI(),
						"com.raldefen.realfire.ui.editor.packagexmleditor.PackageXmlEditor", true);
			else
				IDE.openEditorOnFileStore(Utils.getActivePage2(), store);
		} catch (PartInitException e) {
			Utils.handleError(e);
		}
	}
}
