/*
 * Dialog that hosts a FieldTableEditor built by the caller and returns the fields checked in it.
 * OK stays refused while no field is checked, and getResult stays an empty list unless OK
 * succeeds.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.common.core.model.Field;
import com.raldefen.realfire.internal.common.widgets.FieldTableEditor;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Lets the user check fields in a FieldTableEditor; on OK the checked fields are the result.
 */
public class FieldSelectionDialog extends BaseDialog2 {

	private final String title;
	private final String message;
	private final FieldTableEditor editor;
	private List<Field> result = new ArrayList<>();

	public FieldSelectionDialog(Shell shell, String title, String message, FieldTableEditor editor) {
		super(shell, "FieldSelectionDialog", true);
		this.title = title;
		this.message = message;
		this.editor = editor;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(title);
		setMessage(message);
		Composite area = (Composite) super.createDialogArea(parent);
		// The editor creates its control inside the dialog area, which must exist before the
		// editor can be used.
		editor.createControl(area).setLayoutData(Utils.fillGridData());
		return area;
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 600);
	}

	@Override
	protected void okPressed() {
		List<Field> checked = editor.getCheckedFields();
		// With nothing checked the dialog stays open and shows an error instead of closing.
		if (checked.isEmpty()) {
			setErrorMessage("Please select one or more fields");
			return;
		}
		result = checked;
		super.okPressed();
	}

	public List<Field> getResult() {
		return result;
	}
}
