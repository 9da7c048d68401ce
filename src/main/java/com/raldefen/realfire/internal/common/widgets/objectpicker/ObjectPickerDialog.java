/*
 * Shows an ObjectPickerPanel in a modal dialog and returns the objects the user chose. The panel
 * is built from the caller's ObjectPickerOptions. Confirming runs validateSelection against the
 * options' requireSelection and maxSelection. Only when it passes is the selection copied into
 * selectedObjects, which callers read after the dialog closes.
 */
package com.raldefen.realfire.internal.common.widgets.objectpicker;

import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ObjectPickerDialog extends BaseDialog2 {

	private List<SobjectSummary> selectedObjects;
	private SalesforceConnection connection;
	private ObjectPickerPanel objectTable;
	private ObjectPickerOptions options;

	public ObjectPickerDialog(Shell parentShell, SalesforceConnection sf, ObjectPickerOptions options) {
		super(parentShell, ObjectPickerDialog.class.getSimpleName(), true);
		this.connection=sf;
		this.options=options;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);

		SubscribedComposite c = new SubscribedComposite(container);

		// This must run before the panel is built, because the panel passes options.getOnOk() to
		// its table callback in its constructor. The table's confirm action then goes through the
		// same validation as the OK button. It also overwrites any onOk the caller had set.
		options.setOnOk(() -> {
			this.okPressed();
		});

		objectTable = new ObjectPickerPanel(c, connection,options);

		setTitle(options.getTitle());
		setMessage(options.getMessage());

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {

		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(800, 800);
	}

	/**
	 * Stays null unless OK passed validation, for example after Cancel.
	 */
	public List<SobjectSummary> getSelectedObjects() {
		return selectedObjects;
	}

	@Override
	protected void okPressed() {

		if (!validateSelection())
			return;

		// The selection is read again after validation rather than reusing the validated list.
		selectedObjects = objectTable.getSelectedObjects();
		super.okPressed();
	}

	private boolean validateSelection() {

		List<SobjectSummary> sel = objectTable.getSelectedObjects();

		// With requireSelection off, an empty selection is accepted.
		if (options.isRequireSelection() && sel.isEmpty()) {

			if (options.isMultiSelect())
				setErrorMessage("Please select one or more Objects and try again");
			else
				setErrorMessage("Please select an Object and try again");

			return false;
		}

		// A maxSelection of 0 or below means no limit. With a limit of 3 and 5 objects selected,
		// the dialog shows the error and stays open.
		if (options.getMaxSelection() > 0 && sel.size() > options.getMaxSelection()) {
			setErrorMessage("Current Objects selection count [" + sel.size()
					+ "] exceeds maximum allowed Objects selection count of " + options.getMaxSelection()
					+ ". Please unselect some Objects and try again.");
			return false;
		}

		return true;
	}

}
