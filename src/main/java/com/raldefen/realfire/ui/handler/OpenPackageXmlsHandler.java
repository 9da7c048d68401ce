/*
 * Shows a multi-select open dialog filtered to XML files, then runs the New Package Xml command
 * once for each picked file, passing a file store editor input for that file as event data.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.Utils;

import java.io.File;

import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.ide.FileStoreEditorInput;

/**
 * Opens package.xml files the user picks, each through the New Package Xml command.
 */
public class OpenPackageXmlsHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		FileDialog dialog = new FileDialog(Utils.getModalShell(), SWT.OPEN | SWT.MULTI);
		dialog.setText("Open Package Xmls");
		dialog.setFilterExtensions(new String[] { "*.xml", "*.*" });
		// A null result means the dialog was cancelled, so no command runs.
		if (dialog.open() == null)
			return;
		// getFileNames gives bare names, so each one is joined with the dialog's filter path to
		// reach the file.
		for (String name : dialog.getFileNames()) {
			Utils.executeCommandWithData("com.raldefen.realfire.ui.command.NewPackageXml",
					new FileStoreEditorInput(new LocalFile(new File(dialog.getFilterPath(), name))));
		}
	}
}
