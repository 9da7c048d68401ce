/*
 * Shows the results of one SOQL query in a dialog. The dialog area wraps a result view in a
 * connection panel for the given connection and runs the query as soon as the area is built, so
 * only a Close button is needed.
 */
package com.raldefen.realfire.internal.view.soqlresult;

import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.editor.queryeditor.model.ScriptExecutionOptions;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SoqlResultDialog extends BaseDialog2 {

	private String query;
	private SalesforceConnection connection;
	private SoqlResultView resultPanel;

	public SoqlResultDialog(Shell parentShell,
			SalesforceConnection connection, String query) {
		super(parentShell, SoqlResultDialog.class.getSimpleName(), true);
		this.connection = connection;
		this.query = query;
	}

	@Override
	protected Point getRfeInitialSize() {
		// Starting size of 800 by 600 pixels, handed to the base dialog.
		return new Point(800, 600);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The title reads the connection's name, so a null connection fails here before any widget
		// is built.
		setTitle("Soql Results - " + connection.getName());
		Composite composite = (Composite) super.createDialogArea(parent);
		ConnectionPanel connectionPanel = new ConnectionPanel(composite, connection);
		resultPanel = new SoqlResultView(connectionPanel, null, true);
		// The same query text fills both query arguments, with 500 and default script execution
		// options.
		resultPanel.executeQuery("Preview", connection, query, query, 500, 
				new ScriptExecutionOptions());
		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Close uses OK_ID and is the default button, so pressing it or Enter takes the dialog's
		// OK path.
		createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.CLOSE_LABEL, true);
	}

}
