/*
 * Bulk-entry form of ten SavedScriptEntryPanel rows for creating several saved scripts at once. OK
 * first validates the rows and stops on a partly filled one. It then adds every non-empty row
 * through SavedScriptManager and closes, skipping rows left fully blank.
 */
package com.raldefen.realfire.internal.savedscripts;

import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.savedscripts.model.SavedScript;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class AddMultipleSavedScriptsDialog extends BaseDialog2 {
	private List<SavedScriptEntryPanel> entries = new ArrayList<>();

	public AddMultipleSavedScriptsDialog(Shell shell) {
		super(shell, AddMultipleSavedScriptsDialog.class.getSimpleName(), true);
	}

	/**
	 * Create contents of the dialog.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Add Multiple Saved Scripts");
		setMessage("Please set Name and Scripts for various entries. You can add upto 10 scripts. If both name and script is blank, then that entry will be ignored.");

		Composite container = (Composite) super.createDialogArea(parent);

		Composite root = new Composite(container, SWT.NONE);
		root.setLayoutData(new GridData(GridData.FILL_BOTH));
		root.setLayout(Utils.defaultGridLayout());

		// The row count 10 is repeated in okPressed, which indexes entries 0 to 9, so both places
		// must change together.
		IntStream.range(0, 10).forEach(i -> {
			entries.add(new SavedScriptEntryPanel(root));
		});
		return container;
	}

	/**
	 * Create contents of the button bar.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(1200, 1000);
	}

	@Override
	protected void okPressed() {
		// Each row's validate gets this dialog as the consumer of its status message. findAny
		// stops the stream once a failing row is found, so only that row reports its message and
		// takes focus.
		if(IntStream.range(0, 10).filter(i -> !entries.get(i).validate(this)).findAny().isPresent()) {
			return;
		}

		IntStream.range(0, 10).forEach(i -> {
			SavedScript script = entries.get(i).getScript();
			// getScript returns null for a row whose name and script are both blank, so such rows
			// are not added.
			if(script!=null) {
				SavedScriptManager.instance.addScript(script);
			}
		});
		super.okPressed();
	}

}
