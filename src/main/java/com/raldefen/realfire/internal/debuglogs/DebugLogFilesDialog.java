/*
 * Shows each given file as a checkable table row, all checked at first, plus an "Open as one log"
 * box that starts on only when there are several files. OK gathers the checked rows into
 * selectedFiles and the box into options. If no row is checked, OK shows an error and keeps the
 * dialog open. Callers read both getters after the dialog closes.
 */
package com.raldefen.realfire.internal.debuglogs;

import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.ui.editor.debuglogeditor.OpenDebugLogsOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Picks which of the given debug log files to open, and whether to open them as one log.
 */
public class DebugLogFilesDialog extends BaseDialog2 {
	private final List<File> files;
	private final OpenDebugLogsOptions options = new OpenDebugLogsOptions();
	/**
	 * Holds absolute path strings rather than File objects, and stays empty unless OK succeeds.
	 */
	private List<String> selectedFiles = new ArrayList<>();
	private Table table;
	private Button oneLogButton;

	public DebugLogFilesDialog(Shell parentShell, List<File> files) {
		super(parentShell, "DebugLogFilesDialog");
		this.files = files;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Open Debug Logs");
		setInfoMessage("Select the debug log files to open");
		Composite container = (Composite) super.createDialogArea(parent);
		table = new Table(container, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		for (File file : files) {
			TableItem item = new TableItem(table, SWT.NONE);
			// The row text is the absolute path; okPressed returns it as the selected file.
			item.setText(file.getAbsolutePath());
			item.setChecked(true);
		}
		oneLogButton = new Button(container, SWT.CHECK);
		oneLogButton.setText("Open as one log");
		// With a single file there is nothing to merge, so the box starts off.
		oneLogButton.setSelection(files.size() > 1);
		return container;
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(640, 420);
	}

	@Override
	protected void okPressed() {
		// Collects the checked rows in table order, which is the order the files were given.
		selectedFiles = Arrays.stream(table.getItems()).filter(TableItem::getChecked).map(TableItem::getText)
				.collect(Collectors.toList());
		if (selectedFiles.isEmpty()) {
			setErrorMessage("Select at least one file");
			return;
		}
		// The option is set only after the empty check passes, so a rejected OK leaves options as
		// they were.
		options.setOpenAsOneLog(oneLogButton.getSelection());
		super.okPressed();
	}

	public OpenDebugLogsOptions getOptions() {
		return options;
	}

	public List<String> getSelectedFiles() {
		return selectedFiles;
	}
}
