/*
 * Options dialog for exporting attachments. It edits a file-name formula and a target folder held
 * in the shared properties. createDialogArea builds a two-column form and then loads the current
 * values into it. Values are written back only when OK is pressed, so Cancel leaves the properties
 * as they were.
 */
package com.raldefen.realfire.internal.dataload.ui.datasource;

import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.widgets.GlobalPathWidget;
import com.raldefen.realfire.internal.common.widgets.HelpLabel;
import com.raldefen.realfire.internal.common.widgets.PathSelectionOptions;
import com.raldefen.realfire.internal.common.widgets.TrimmedTextField;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class AttachmentExportDialog extends BaseDialog2 {
	private TrimmedTextField fileFormatText;
	private GlobalPathWidget folderSelector;
	private PropertiesBase<?> properties;

	public AttachmentExportDialog(Shell parentShell, PropertiesBase<?> properties) {
		super(parentShell, AttachmentExportDialog.class.getSimpleName(), true);
		this.properties = properties;
	}

	@Override
	protected Point getRfeInitialSize() {
		// Starting size in pixels: 450 wide and 300 high.
		return new Point(450, 300);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Attachment Export Options");

		// The base dialog area is the container; the form is nested inside it, and the outer
		// composite is returned as the dialog area.
		Composite outer = (Composite) super.createDialogArea(parent);

		Composite composite = new Composite(outer, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		new HelpLabel(composite, "File Name Formula",
				"Realfire Formula to construct the file name. In the formula you can refer any of the fields"
						+ " you are querying in the Soql. Refer to Realfire Help for more information on how"
						+ " to construct a Formula. If blank, it will default to following formulas. Please make"
						+ " sure these fields are included in soql you are executing otherwise it will result in an error.\n\n"
						+ "Attachment: 'files/' + ParentId + '/' + Id + '-' + Name\n"
						+ "ContentVersion: 'files/' + Id + '-' + ensure_suffix(Title, '.' + FileExtension)\n"
						+ "Others: 'files/' + Id + '-' + Name\n");
		// Its text is saved under attachments_file_format; the help text above gives the formulas
		// that apply when it is blank.
		fileFormatText = new TrimmedTextField(composite);

		new HelpLabel(composite, "Folder", "The folder location where attachments will need to saved.");

		folderSelector = new GlobalPathWidget(composite, new PathSelectionOptions());

		// Loading has to come after the widgets are created, since it writes into the formula
		// field and the folder selector.
		load();
		return outer;
	}

	private void load() {
		fileFormatText.setText(properties.getString("attachments_file_format"));
		// The folder widget reads its own value from the same properties object that holds the
		// formula.
		folderSelector.loadFrom(properties);
	}

	private void save() {
		properties.setString("attachments_file_format", fileFormatText.getText());
		folderSelector.saveTo(properties);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void okPressed() {
		// Saving happens only on OK and before the base handler runs, so the widgets are read
		// while the dialog is still open.
		save();

		super.okPressed();
	}
}
