/*
 * Modal dialog that hosts a StepEditor, either to add a step when constructed with a null step or
 * to edit the given one. Pressing OK runs the editor's validation and keeps the dialog open if it
 * fails. On success the result of applyToStep replaces step and the dialog closes. Cancel never
 * reassigns step, so getStep then returns whatever was passed in.
 */
package com.raldefen.realfire.internal.dataload.ui.datasource;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataSourceType;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.ui.DialogSizes;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class StepEditorDialog extends BaseDialog2 {
	private StepEditor editor;
	private DataloadStep step;
	/**
	 * Set only when the constructor receives a null step; it chooses the title.
	 */
	private boolean addMode = false;
	private Map<DataSourceType, List<String>> sourceOptions;

	public StepEditorDialog(Shell parentShell, DataloadStep step,
			Map<DataSourceType, List<String>> sourceOptions) {
		super(parentShell, "DataloadStepEditorDialog", true);
		this.step = step;
		this.sourceOptions = sourceOptions;
		if (step == null) {
			addMode = true;
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// In edit mode step is non-null, so its name can be read; a step named "X" gives "Edit
		// Dataload Step - X", and a blank name gives no suffix.
		setTitle(addMode ? "Add Dataload Step"
				: "Edit Dataload Step" + (Dtils.isBlank(step.getName()) ? "" : " - " + step.getName()));
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		Composite container = new Composite(area, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		container.setLayout(layout);
		container.setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		editor = new StepEditor(container, true, step, sourceOptions, this);
		editor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return DialogSizes.DEFAULT_SIZE;
	}

	@Override
	protected void okPressed() {
		// Returning early without calling super keeps the dialog open, so the user can correct the
		// invalid input.
		if (!editor.isValid()) {
			return;
		}
		// Runs only after validation succeeds, so getStep returns the applied step only when OK
		// was accepted.
		this.step = editor.applyToStep();
		super.okPressed();
	}

	public DataloadStep getStep() {
		return step;
	}

}
