/*
 * Imports saved scripts from a JSON file chosen on disk, with a choice of what to do when an
 * imported script's name already exists. OK checks that a path was given. It then calls
 * SavedScriptManager.importFrom with the path and the selected SavedScriptImportType, shows the
 * returned text in an info box and closes.
 */
package com.raldefen.realfire.internal.savedscripts;

import com.raldefen.common.core.utils.CheckedRunnable;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.widgets.FilePathChooser;
import com.raldefen.realfire.internal.common.widgets.HelpLabel;
import com.raldefen.realfire.internal.common.widgets.SelectableComboViewer;
import com.raldefen.realfire.internal.savedscripts.model.SavedScriptImportType;
import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ImportSavedScriptsDialog extends BaseDialog2 {
	private SelectableComboViewer<SavedScriptImportType> importTypeCombo;
	private FilePathChooser filePicker;

	public ImportSavedScriptsDialog(Shell shell) {
		super(shell, ImportSavedScriptsDialog.class.getSimpleName(), true);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(450, 300);
	}

	/**
	 * Create contents of the button bar.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Create contents of the dialog.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Import Saved Scripts");

		Composite container = (Composite) super.createDialogArea(parent);

		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		new HelpLabel(composite, "Import File", "Select the json file containing Saved Scripts");
		filePicker = new FilePathChooser(composite, null);
		filePicker.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		new HelpLabel(composite, "If Name Match", "If a Saved Script exists in Realfire with same name being imported, what should Realfire do?");
		// Offers every value of SavedScriptImportType, starting on ignore.
		importTypeCombo = new SelectableComboViewer<>(composite, Dtils.listOf(SavedScriptImportType.values()), SavedScriptImportType.ignore);

		return container;
	}

	@Override
	protected void okPressed() {
		if(!validate()) { return; }
		// The import, the info box and the close share one lambda. If importFrom throws, the info
		// box and super.okPressed are skipped.
		Utils.runChecked((CheckedRunnable) () -> {
			Utils.showInfo("Saved Scripts Imported", SavedScriptManager.instance.importFrom(filePicker.getPath(), importTypeCombo.getSelected()));
			// A lambda has no this of its own, so super here resolves in the enclosing dialog and
			// calls BaseDialog2's okPressed.
			super.okPressed();
		});
	}

	private boolean validate() {
		// Only checks that a path was given. Whether the file exists or parses is left to
		// importFrom.
		if(Dtils.isBlank(filePicker.getPath())) {
			setErrorMessage("Please specify a path and try again");
			filePicker.setFocus();
			return false;
		}
		return true;
	}
}
