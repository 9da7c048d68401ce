/*
 * Confirmation dialog with Delete and Cancel buttons and a checkbox that asks whether the files of
 * the listed folders are deleted as well. The checkbox starts checked and writes its state to
 * deleteFiles, which the caller reads after open returns.
 */
package com.raldefen.realfire.internal.common;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks to confirm a delete and whether the listed folders go too. open() gives 0 for Delete.
 */
public class ConfirmDeleteDialog extends MessageDialog {

	private final List<String> dirs;
	private boolean deleteFiles = true;

	public ConfirmDeleteDialog(Shell shell, String title, String message, List<String> dirs) {
		// Buttons are indexed in order, so open returns 0 for Delete and 1 for Cancel; default
		// index 0 makes Delete the default button.
		super(shell, title, null, message, QUESTION, 0, "Delete", IDialogConstants.CANCEL_LABEL);
		this.dirs = dirs;
	}

	@Override
	protected Control createCustomArea(Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(new GridLayout(1, false));
		area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Button check = new Button(area, SWT.CHECK);
		check.setText("Also delete the files of " + dirs.size() + " folders");
		// The tooltip lists every folder path, one per line, while the label shows only their
		// count.
		check.setToolTipText(String.join("\n", dirs));
		check.setSelection(deleteFiles);
		// The flag follows the checkbox at once, so isDeleteFiles reflects the last state even
		// after the dialog closes.
		check.addListener(SWT.Selection, e -> deleteFiles = check.getSelection());
		return area;
	}

	public boolean isDeleteFiles() {
		return deleteFiles;
	}
}
