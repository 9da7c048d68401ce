/*
 * Tabbed dialog that edits Salesforce export and import options in one PropertiesBase. An Export
 * tab holds an ExportOptionsPanel and an Import tab holds an ImportOptionsPanel. On OK the import
 * panel is validated first. If that check fails, the dialog stays open and nothing is saved;
 * otherwise both panels write their values back before the dialog closes.
 */
package com.raldefen.realfire.internal.dataload.ui.datasource;

import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.TabFolderPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ImportExportOptionsDialog extends AbstractOptionsDialog {

	private SalesforceConnection connection;
	private PropertiesBase<?> properties;
	private ExportOptionsPanel exportPanel;
	private ImportOptionsPanel importPanel;
	private DataloadType dataloadType;

	public ImportExportOptionsDialog(Shell shell, SalesforceConnection connection,
			DataloadType dataloadType, PropertiesBase<?> properties) {
		// Uses a settings file name distinct from the one ExportOptionsDialog uses.
		super(shell, "SfdcImportExportOptionsDialog", properties);
		
		this.connection = connection;
		this.dataloadType = dataloadType;
		this.properties = properties;
	}

	@Override
    protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite)super.createDialogArea(parent);

		SubscribedComposite container = new SubscribedComposite(composite);
    	
        setTitle("Sfdc Export/Import Options");
      
  		TabFolderPanel tabs = new TabFolderPanel(container);
  		// The panels are kept in fields so okPressed can save them. Both tabs write into
  		// properties.
  		tabs.addTab("Export", "memoryreset_tsk copy.gif", this.exportPanel = new ExportOptionsPanel(tabs, dataloadType, this.properties));
  		tabs.addTab("Import", "memoryreset_tsk copy.gif", this.importPanel = new ImportOptionsPanel(tabs, this.connection, properties));

        return composite;
    }
	
    @Override
    protected void createButtonsForButtonBar(Composite parent)
    {
    	this.createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    	this.createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }    
    
    @Override
    protected Point getRfeInitialSize() {
      return new Point(800, 600);
    }
    
    @Override
    protected void okPressed() {
      // The dialog itself is passed to validate. A false result returns before any save, so a
      // failed check leaves the properties untouched by this dialog.
      if (!importPanel.validate(this)) {
        return;
      }
      
      // Both saves run before super.okPressed, while the tab widgets still exist.
      importPanel.save();
      exportPanel.saveSettings();
      
      super.okPressed();
    }


}
