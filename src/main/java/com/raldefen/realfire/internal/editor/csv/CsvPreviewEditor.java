/*
 * Hosts an editable CsvTable for one file inside a dialog, sized 1000 by 650 at first. The table
 * is built in createDialogArea, and close checks it for unsaved changes, asks, and saves only on a
 * yes before the base dialog closes. The only button is Close, so every way out goes through close
 * and its prompt.
 */
package com.raldefen.realfire.internal.editor.csv;

import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.ui.Utils;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * A CSV file in an editable grid inside a dialog. Closing with unsaved changes asks whether to
 * save them.
 */
public class CsvPreviewEditor extends BaseDialog2 {

	private final String title;
	private final File file;
	/**
	 * Null until createDialogArea runs, which is why close checks it before use.
	 */
	private CsvTable table;

	public CsvPreviewEditor(Shell parentShell, String title, File file) {
		super(parentShell, "CsvPreviewEditor", true, true);
		this.title = title;
		this.file = file;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(title);
		setMessage("Right-click the grid to edit, highlight or save");
		Composite area = (Composite) super.createDialogArea(parent);
		Composite host = new Composite(area, SWT.NONE);
		host.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		table = new CsvTable(host, file, new CsvEditorState(true));
		return area;
	}

	@Override
	public boolean close() {
		// The question is asked only when the table exists and is dirty; answering no closes and
		// drops the changes.
		if (table != null && table.isDirty()
				&& Utils.askQuestion("Save Changes?", "Save the changes made to " + file.getName() + "?")) {
			table.saveChanges();
		}
		return super.close();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Close is bound to CANCEL_ID and is the default button; with no OK button, closing always
		// ends in close() and its save prompt.
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(1000, 650);
	}
}
