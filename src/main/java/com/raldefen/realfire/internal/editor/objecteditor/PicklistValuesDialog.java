/*
 * Dialog that lists a field's picklist values in a PicklistValuesReport, titled with the field
 * label, sized 1000 by 800 and offering only a Close button.
 */
package com.raldefen.realfire.internal.editor.objecteditor;

import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.reports.picklistvalues.PicklistValuesReport;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class PicklistValuesDialog extends BaseDialog2 {
	private List<String> picklistValues;
	private String label;
	private SalesforceConnection connection;

	public PicklistValuesDialog(Shell parent, SalesforceConnection connection, String label, List<String> picklistValues) {
		super(parent, PicklistValuesDialog.class.getSimpleName(), true);
		this.connection = connection;
		this.label = label;
		this.picklistValues = picklistValues;
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(1000, 800);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The title uses the label passed to the constructor.
		setTitle("Picklist Values - " + label);

		Composite container = (Composite) super.createDialogArea(parent);
		// This filling composite is the parent the report builds its controls in.
		Composite pickistTable = new Composite(container, SWT.NONE);
		pickistTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// The report receives the connection, label and value list unchanged from the constructor.
		new PicklistValuesReport(pickistTable, connection, label, picklistValues, true);

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The only button is a default Close button carrying the OK id.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

}
