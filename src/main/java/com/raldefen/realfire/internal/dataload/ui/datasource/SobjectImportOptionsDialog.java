/*
 * Shows ImportOptionsPanel in a dialog with OK and Cancel. The settings are written into the
 * shared properties only on the OK path, and only after the panel's validation passes.
 */
package com.raldefen.realfire.internal.dataload.ui.datasource;

import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SobjectImportOptionsDialog extends AbstractOptionsDialog {
	private SalesforceConnection salesforceConnection;
	private ImportOptionsPanel optionsPanel;
	private PropertiesBase<?> properties;

	/**
	 * Create the dialog.
	 */
	public SobjectImportOptionsDialog(Shell parentShell, SalesforceConnection salesforceConnection, PropertiesBase<?> properties) {
		// The connection and properties are stored because the panel is built later, in
		// createDialogArea, when the dialog contents are created.
		super(parentShell, "SfdcImportOptionsDialog", properties);
		this.salesforceConnection = salesforceConnection;
		this.properties = properties;
	}

	/**
	 * Create contents of the dialog.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		
		SubscribedComposite composite = new SubscribedComposite(container);
		
		setTitle("Sfdc Import Options");

		optionsPanel = new ImportOptionsPanel(composite, salesforceConnection, properties);

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The true flag makes OK the default button.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(800, 600);
	}
	
	@Override
	protected void okPressed() {
		// The dialog itself is passed as the error consumer. Returning here keeps the dialog open
		// so the user can correct the reported field.
		if(!optionsPanel.validate(this)) {
			return;
		}
		optionsPanel.save();
		// The super call runs only after save, so closing with OK happens once the properties are
		// updated.
		super.okPressed();
	}
}
