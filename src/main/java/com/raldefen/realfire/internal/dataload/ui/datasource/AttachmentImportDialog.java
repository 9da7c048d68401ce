/*
 * Options dialog for importing attachments. Its only setting is the base folder for binary
 * content, kept in the shared properties. createDialogArea builds the form and fills it from the
 * properties right away, and the value is written back only when OK is pressed.
 */
package com.raldefen.realfire.internal.dataload.ui.datasource;

import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.widgets.GlobalPathWidget;
import com.raldefen.realfire.internal.common.widgets.HelpLabel;
import com.raldefen.realfire.internal.common.widgets.PathSelectionOptions;
import com.raldefen.realfire.internal.common.widgets.PathTarget;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class AttachmentImportDialog extends BaseDialog2 {
	private PropertiesBase<?> properties;
	private GlobalPathWidget folderSelector;
	
	public AttachmentImportDialog(Shell parentShell, PropertiesBase<?> properties) {
		super(parentShell, AttachmentImportDialog.class.getSimpleName(), true);
		this.properties = properties;
	}

	@Override
	protected Point getRfeInitialSize() {
		// Same starting size as the export dialog: 450 by 300 pixels.
		return new Point(450, 300);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Attachment Import Options");

		Composite outer = (Composite) super.createDialogArea(parent);
		
		Composite composite = new Composite(outer, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		new HelpLabel(composite, "Folder", 
				"If you are importing any binary content, then specify"
				+ " the base folder of those attachments."
				+ " Specified location below will be prefixed to the file name"
				+ " specified in the input file. If it is blank and any binary fields are mapped,"
				+ " then it is assumed to be File System folder of input file.");
		// Unlike the export dialog, this path picker is limited to folders.
		folderSelector = new GlobalPathWidget(composite, new PathSelectionOptions().setType(PathTarget.folder));
		
		// Called after the selector exists, because load writes into it.
		load();
		return outer;
	}
	
	private void load() {
		folderSelector.loadFrom(properties);
	}

	private void save() {
		// Delegates entirely to the widget, which stores its value in the properties; nothing else
		// is saved by this dialog.
		folderSelector.saveTo(properties);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void okPressed() {
		// Save runs before the base handler; Cancel skips it, so the properties stay unchanged.
		save();
		super.okPressed();
	}
}
