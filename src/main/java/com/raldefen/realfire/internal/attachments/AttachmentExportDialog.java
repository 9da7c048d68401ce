/*
 * Modal dialog that collects an export folder, a file name pattern and an overwrite flag for
 * attachments. createDialogArea builds a two-column form in which each input row is followed by a
 * help row whose left cell is an empty label. On OK, validateInput checks that the folder and the
 * pattern are not blank. Only when both pass are the widget values copied into plain fields and
 * the dialog closed, so the getters keep working after the widgets are gone. After Cancel the
 * getters return null, the pattern passed to the constructor, and false.
 */
package com.raldefen.realfire.internal.attachments;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.widgets.FileChooserOptions;
import com.raldefen.realfire.internal.common.widgets.FilePathChooser;
import com.raldefen.realfire.internal.common.widgets.OpenSaveMode;
import com.raldefen.realfire.internal.common.widgets.PathTarget;
import com.raldefen.realfire.ui.UIResources;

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

public class AttachmentExportDialog extends BaseDialog2 {

	private FilePathChooser folderChooser;
	private String title;
	private boolean overwriteFiles;
	private String directory;
	private Text fileNamePatternText;
	/**
	 * Starts as the constructor's pattern, which seeds the text box, and is replaced by the edited
	 * text only when OK passes validation.
	 */
	private String fileNamePattern;
	private Button overwriteButton;

	/**
	 * The pattern may be null, in which case the text box starts empty.
	 */
	public AttachmentExportDialog(Shell parentShell, String title, String fileNamePattern) {
		super(parentShell, "ImportAttachmentsDialog", true);
		this.title = title;
		this.fileNamePattern = fileNamePattern;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// A blank title falls back to the default title.
		setTitle(Dtils.firstNotBlank(title, "Import Attachments"));
		Composite area = (Composite) super.createDialogArea(parent);

		Composite container = new Composite(area, SWT.NONE);
		// Two columns, with labels on the left and inputs or help text on the right; each control
		// added below must keep this pairing or every later row shifts by one cell.
		container.setLayout(new GridLayout(2, false));
		GridData data = new GridData(GridData.FILL_BOTH);
		container.setLayoutData(data);

		Label lbl = new Label(container, SWT.NONE);
		lbl.setText("Folder");
		folderChooser = new FilePathChooser(container, new FileChooserOptions()
				.setDialogMode(OpenSaveMode.open).setSelectionMode(PathTarget.folder));
		folderChooser.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));

		// The empty label fills the left cell so the help text sits under the folder chooser.
		new Label(container, SWT.NONE);
		Text help = new Text(container, SWT.WRAP);
		help.setText("Attachments will be exported to this folder");
		// Matching the dialog background makes the help Text read as a note rather than an input
		// box.
		help.setBackground(UIResources.getColorWidgetBg());
		help.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));

		Label fileNamePatternLbl = new Label(container, SWT.NONE);
		fileNamePatternLbl.setLayoutData(new GridData(SWT.RIGHT, GridData.CENTER, false, false, 1, 1));
		fileNamePatternLbl.setText("File Name Pattern");
		fileNamePatternText = new Text(container, SWT.BORDER);
		fileNamePatternText.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
		fileNamePatternText.setText(Dtils.emptyIfNull(fileNamePattern));

		new Label(container, SWT.NONE);
		Text fileNamePatternHelp = new Text(container, SWT.WRAP);
		fileNamePatternHelp.setText("The pattern to use to construct the file names. You can use variables ${parent_id}, ${attachment_id} and ${file_name} to construct the pattern");
		fileNamePatternHelp.setBackground(UIResources.getColorWidgetBg());
		fileNamePatternHelp.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));

		Label lblOverWriteIfExists = new Label(container, SWT.NONE);
		lblOverWriteIfExists.setText("Overwrite Files");
		// Unchecked by default; its state is read only when OK is pressed.
		overwriteButton = new Button(container, SWT.CHECK);
		
		new Label(container, SWT.NONE);
		Text overwriteHelpText = new Text(container, SWT.WRAP);
		overwriteHelpText.setText("If checked, file will be overwritten if an existing file already exists in the directory");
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
		// If validation fails, the dialog stays open and shows the error message set by
		// validateInput.
		if (!validateInput()) {
			return;
		}

		// The values are copied before super.okPressed closes the dialog, because reading a
		// disposed SWT widget throws.
		directory = folderChooser.getPath();
		fileNamePattern = fileNamePatternText.getText();
		overwriteFiles = overwriteButton.getSelection();
		super.okPressed();
	}

	/**
	 * Checks the folder first and then the pattern, and stops at the first blank one, which gets
	 * the error message and the focus.
	 */
	private boolean validateInput() {
		if (Dtils.isBlank(folderChooser.getPath())) {
			setErrorMessage("Please specify the directory containing attachments");
			folderChooser.setFocus();
			return false;
		}
		if (Dtils.isBlank(fileNamePatternText.getText())) {
			setErrorMessage("Please specify the File Name Pattern");
			fileNamePatternText.setFocus();
			return false;
		}

		return true;
	}

	public String getDirectory() {
		return directory;
	}

	public String getFileNamePattern() {
		return fileNamePattern;
	}

	public boolean isOverwriteFiles() {
		return overwriteFiles;
	}

}
