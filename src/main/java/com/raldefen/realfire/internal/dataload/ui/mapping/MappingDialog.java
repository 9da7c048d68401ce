/*
 * Opens a modal dialog for editing one step's field mapping. The constructor prepares the working
 * mapping, createDialogArea hands it and the step to a MappingEditor, and okPressed lets the
 * dialog close only when that editor accepts the mapping. The editor's error messages appear in
 * the dialog's own message area, and the caller reads the result through getMapping.
 */
package com.raldefen.realfire.internal.dataload.ui.mapping;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataloadMapping;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.ui.DialogSizes;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Edits the field mapping of one step on a copy, so the step keeps its mapping unless the caller
 * takes getMapping after OK.
 */
public class MappingDialog extends BaseDialog2 {
	private DataloadStep step;
	private DataloadMapping mapping;
	private MappingEditor editor;

	public MappingDialog(Shell parentShell, DataloadStep step) {
		super(parentShell, "DataloadMappingDialog", true);
		this.step = step;
		// A step with no mapping starts from an empty DataloadMapping; otherwise a deep clone is
		// used, so edits never touch the step's own instance.
		this.mapping = step.getMapping() == null ? new DataloadMapping() : JsonMapper.INSTANCE.deepClone(step.getMapping());
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Edit Mapping" + (Dtils.isBlank(step.getName()) ? "" : " - " + step.getName()));
		setMessage("Map the input fields to the output fields and click Ok");
		Composite area = (Composite) super.createDialogArea(parent);

		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// The callback routes the editor's messages into the dialog's error line.
		editor = new MappingEditor(container, step, mapping, msg -> setErrorMessage(msg));
		editor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return DialogSizes.DEFAULT_SIZE;
	}

	@Override
	protected void okPressed() {
		// The old error is cleared first, so a message left from an earlier failed attempt does
		// not stay after a later one passes. If validation fails, the dialog stays open.
		setErrorMessage(null);
		if (!editor.validateMapping(true)) {
			return;
		}
		super.okPressed();
	}

	/**
	 * Returns the same instance given to the editor, not a fresh copy.
	 */
	public DataloadMapping getMapping() {
		return mapping;
	}

}
