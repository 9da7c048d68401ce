/*
 * Command handler that lets the user pick debug log files in a multi-select file dialog and opens
 * each one through DebugLogService. open is protected, so subclasses can handle the chosen files
 * in another way. Nothing is opened when the dialog is cancelled.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.debuglogs.DebugLogService;
import com.raldefen.realfire.internal.ui.Utils;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;

/**
 * Opens debug log files the user picks, each in the debug log editor.
 */
public class OpenDebugLogsHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		List<File> files = chooseLogFiles();
		if (!files.isEmpty())
			open(files);
	}

	protected void open(List<File> files) {
		files.forEach(DebugLogService.instance::openFile);
	}

	private List<File> chooseLogFiles() {
		FileDialog dialog = new FileDialog(Utils.getModalShell(), SWT.OPEN | SWT.MULTI);
		dialog.setText("Open Debug Logs");
		// The first filter shows .log and .txt files, the second shows all files.
		dialog.setFilterExtensions(new String[] { "*.log;*.txt", "*.*" });
		if (dialog.open() == null)
			return List.of();
		// getFileNames returns bare names, so each one is resolved against the dialog's filter
		// path, the folder it was picked from.
		return Stream.of(dialog.getFileNames()).map(name -> new File(dialog.getFilterPath(), name))
				.collect(Collectors.toList());
	}
}
