/*
 * Dialog for editing export read options held in a PropertiesBase. createDialogArea places one
 * ExportOptionsPanel inside a SubscribedComposite, and the panel fills its widgets from the
 * properties. okPressed copies the widget values back with saveSettings before the dialog closes;
 * within this class, that is the only path that writes to the properties.
 */
package com.raldefen.realfire.internal.dataload.ui.datasource;

import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ExportOptionsDialog extends AbstractOptionsDialog {

  private PropertiesBase<?> properties;
  private ExportOptionsPanel exportPanel;
  private DataloadType dataloadType;

	public ExportOptionsDialog(Shell shell, DataloadType dataloadType, PropertiesBase<?> properties) {
		// The string names the dialog settings file handed to BaseDialog2.
		super(shell, "SfdcExportOptionsDialog", properties);

		this.dataloadType = dataloadType;
		this.properties = properties;
	}

  @Override
        protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite)super.createDialogArea(parent);
  
        SubscribedComposite container = new SubscribedComposite(composite);
      
        setTitle("Sfdc Export Options");
        
        // The panel loads its values from properties when it is constructed.
        this.exportPanel = new ExportOptionsPanel(container, dataloadType, this.properties);
  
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
      // Saved before super.okPressed, while the panel's widgets still exist; closing the dialog
      // disposes them.
      exportPanel.saveSettings();
      
      super.okPressed();
    }


}
