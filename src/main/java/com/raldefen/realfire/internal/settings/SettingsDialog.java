/*
 * Shows the raw text of the developer settings file in a multi-line box, with the file's path as
 * the message. On OK the text must parse as JSON. If it does, it is written over the file and the
 * store's cache is dropped so that the next read sees it. If it does not, an error is shown and
 * the dialog stays open.
 */
package com.raldefen.realfire.internal.settings;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog2;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Shows the developer settings as JSON and saves them when the text parses.
 */
public class SettingsDialog extends BaseDialog2 {

	private Text text;

	public SettingsDialog(Shell parentShell) {
		super(parentShell, "SettingsDialog", true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		setTitle("Developer Settings");
		// Shows the path so the user can see which file is being edited.
		setMessage(DebugSettings.INSTANCE.getPath());
		text = new Text(container, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		File file = new File(DebugSettings.INSTANCE.getPath());
		// A missing file opens as an empty JSON object.
		text.setText(file.exists() ? Dtils.readFile(file) : "{}");
		return container;
	}

	@Override
	protected void okPressed() {
		try {
			// Parsed only to validate it; the result is discarded, and any parse failure keeps the
			// dialog open with the error.
			JsonMapper.INSTANCE.toObject(text.getText());
		} catch (Exception e) {
			setErrorMessage("Invalid JSON: " + e.getMessage());
			return;
		}
		Dtils.writeFile(DebugSettings.INSTANCE.getPath(), text.getText());
		// Clears the cached map; without this the store would keep serving old values, and its
		// next save would overwrite the edited file.
		DebugSettings.INSTANCE.reload();
		// Closes the dialog only after a successful write.
		super.okPressed();
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 500);
	}
}
