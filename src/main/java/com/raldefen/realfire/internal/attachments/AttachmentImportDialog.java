/*
 * Modal dialog that asks for a folder of files to upload as attachments, and whether an upload
 * whose file name matches an existing attachment should overwrite it. createDialogArea lays out a
 * two-column form with help rows and a full-width separator. okPressed runs validateFolder, and
 * only on success copies the path and checkbox state into fields and closes the dialog. Callers
 * read those fields through the getters after the dialog returns. After Cancel the folder is null
 * and the flag is false.
 */
package com.raldefen.realfire.internal.attachments;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.widgets.FileChooserOptions;
import com.raldefen.realfire.internal.common.widgets.FilePathChooser;
import com.raldefen.realfire.internal.common.widgets.OpenSaveMode;
import com.raldefen.realfire.internal.common.widgets.PathTarget;
import com.raldefen.realfire.ui.UIResources;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AttachmentImportDialog extends BaseDialog2 {

	private FilePathChooser folderChooser;
	private Text folderHelpText;
	private Text overwriteHelpText;
	private String title;
	private Button overwriteButton;
	private String folder;
	/**
	 * Stays false until OK succeeds, even though the checkbox starts checked.
	 */
	private boolean overwriteIfExists;

	public AttachmentImportDialog(Shell parentShell, String title) {
		super(parentShell, "ImportAttachmentsDialog", true);
		this.title = title;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(Dtils.firstNotBlank(title, "Import Attachments"));
		Composite area = (Composite) super.createDialogArea(parent);

		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		GridData data = new GridData(GridData.FILL_BOTH);
		container.setLayoutData(data);

		Label lblImageFolder = new Label(container, SWT.NONE);
		lblImageFolder.setText("Folder");
		folderChooser = new FilePathChooser(container, new FileChooserOptions()
				.setDialogMode(OpenSaveMode.open).setSelectionMode(PathTarget.folder));
		folderChooser.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));

		// The empty label occupies the left column so the help text lines up under the chooser.
		new Label(container, SWT.NONE);
		folderHelpText = new Text(container, SWT.WRAP);
		folderHelpText.setText("This is the folder, which contains all attachments, which needs to be uploaded");
		folderHelpText.setBackground(UIResources.getColorWidgetBg());
		folderHelpText.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
		
		// Spanning both columns puts the separator on a row by itself without disturbing the label
		// and input pairing.
		Label sep = new Label(container, SWT.HORIZONTAL | SWT.SEPARATOR);
		sep.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1));

		// The empty label keeps the checkbox in the right column, since this row has no caption.
		new Label(container, SWT.NONE);
		overwriteButton = new Button(container, SWT.CHECK);
		overwriteButton.setText("Overwrite if File Name Matches");
		// Overwrite starts checked, so by default matching attachments are replaced rather than
		// duplicated.
		overwriteButton.setSelection(true);
		
		new Label(container, SWT.NONE);
		overwriteHelpText = new Text(container, SWT.WRAP);
		overwriteHelpText.setText("If checked, existing attachment will be overwritten with new content if File Name matches. If unchecked, then new attachment will be created with same name.");
		overwriteHelpText.setBackground(UIResources.getColorWidgetBg());
		overwriteHelpText.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));

		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		// Fixed initial size in pixels, 600 wide by 400 high.
		return new Point(600, 400);
	}

	@Override
	protected void okPressed() {
		if (!validateFolder()) {
			return;
		}

		// Copied before super.okPressed disposes the widgets; the path is read again here because
		// validateFolder keeps it in a local variable.
		folder = folderChooser.getPath();
		overwriteIfExists = overwriteButton.getSelection();
		super.okPressed();
	}

	private boolean validateFolder() {
		// This local shadows the field; the field is assigned only in okPressed after the check
		// passes.
		String folder = folderChooser.getPath();
		if (Dtils.isBlank(folder)) {
			setErrorMessage("Please specify the directory containing attachments");
			folderChooser.setFocus();
			return false;
		}

		// listFiles returns null for a missing, non-directory or unreadable path, and an empty
		// array for an empty folder; all of these are rejected below. A folder holding only
		// subfolders passes, because listFiles also lists directories.
		File demoFolder = new File(folder);
		File[] files = demoFolder.listFiles();
		if (!demoFolder.exists() || files == null || files.length == 0) {
			setErrorMessage("Specified path doesn't exist or doesn't contain any files");
			folderChooser.setFocus();
			return false;
		}

		return true;
	}

	public String getFolder() {
		return folder;
	}

	public boolean isOverwriteIfExists() {
		return overwriteIfExists;
	}
}
