/*
 * The query state and relation names are fixed when the dialog is built. createDialogArea creates
 * the tabs from them, and showRecords pushes parent records into those tabs. showRecords therefore
 * needs the dialog opened first, because before that the tabs do not exist. isClosed lets a caller
 * choose between reusing an open dialog and making a new one.
 */
package com.raldefen.realfire.internal.view.grid;

import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * A modeless dialog with one tab per child relation, showing the child records of the parent
 * records given to showRecords.
 */
public class ChildRecordsDialog extends BaseDialog2 {

	private SoqlQueryState queryState;
	private List<String> childRelations;
	private ChildRelationTabs tabs;

	public ChildRecordsDialog(Shell parentShell, SoqlQueryState queryState, List<String> childRelations) {
		// Resizable, maximizable and modeless, so the main window stays usable while the dialog is
		// open.
		super(parentShell, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.MODELESS, ChildRecordsDialog.class.getSimpleName());
		this.queryState = queryState;
		this.childRelations = childRelations;
	}

	@Override
	protected Point getRfeInitialSize() {
		// Initial size in pixels, width 900 by height 600.
		return new Point(900, 600);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Child Records");
		Composite composite = (Composite) super.createDialogArea(parent);
		tabs = new ChildRelationTabs(composite, queryState, childRelations);
		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The only button uses the OK id with a Close label and is the default button.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	public void showRecords(List<SfdcRecord> records) {
		// For example, three parent records give "Child records of 3 parent records".
		setMessage("Child records of " + records.size() + " parent records");
		tabs.updateChildRecords(records);
	}

	public boolean isClosed() {
		// The shell is null before the dialog opens and disposed after it closes, and both count
		// as closed.
		return getShell() == null || getShell().isDisposed();
	}
}
