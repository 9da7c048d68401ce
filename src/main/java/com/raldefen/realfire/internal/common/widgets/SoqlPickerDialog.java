/*
 * A modal dialog for entering or building one SOQL query on a given connection. It hosts a
 * SoqlEditorPanel inside a ConnectionPanel, starting from the text passed in. OK reads the panel's
 * query and rejects blank input. After a successful OK, getSoql returns the edited query; after
 * Cancel, it returns the initial text.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SoqlPickerDialog extends BaseDialog2{

	private SalesforceConnection connection;
	private SoqlEditorPanel soqlBuilder;
	private boolean countEnabled;
	private String soql;
	
	public SoqlPickerDialog(Shell shell, SalesforceConnection connection, boolean countEnabled, String soql) {
		super(shell, "SoqlPickerDialog", true);
		this.connection = connection;
		this.countEnabled = countEnabled;
		this.soql = soql;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite contents = (Composite) super.createDialogArea(parent);
		contents.setLayout(new GridLayout(1, false));

		ConnectionPanel panel = new ConnectionPanel(contents, connection);
		// The dialog itself receives the panel's status messages.
		soqlBuilder = new SoqlEditorPanel(panel, connection, soql, this);
		// countEnabled becomes the panel's record count flag, which is forwarded to the record
		// count display.
		soqlBuilder.setRecordCountFlag(countEnabled);
		
		setTitle("Enter/Build Soql - "+connection.getName());
		
		return contents;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected void okPressed() {
		// The field is overwritten before the check. On blank input, the error message appears and
		// the dialog stays open, because super.okPressed is never reached.
		soql = soqlBuilder.getSoql();
		if(Dtils.isBlank(soql)) {
			setErrorMessage("Please specify a valid soql");
			return;
		}
		
		super.okPressed();
	}

	public String getSoql() {
		return soql;
	}
	
	@Override
	protected Point getRfeInitialSize() {
		// The initial dialog size in pixels, 800 wide by 600 high.
		return new Point(800, 600);
	}

}
