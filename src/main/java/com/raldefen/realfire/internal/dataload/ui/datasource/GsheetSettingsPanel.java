/*
 * Panel that edits Google Sheet settings through a GsheetWidget, mapping the widget's sheet name,
 * spreadsheet title and url to three keys of the shared properties. The constructor builds the
 * widget and an attachment options button, then loads the stored values. save writes all three
 * back, isValid returns the widget's connection check, and setAccount passes a data account on to
 * the widget.
 */
package com.raldefen.realfire.internal.dataload.ui.datasource;

import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.widgets.GsheetWidget;
import com.raldefen.realfire.internal.common.widgets.HelpLabel;
import com.raldefen.realfire.internal.common.widgets.IndentedLabel;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class GsheetSettingsPanel extends AbstractOptionsPanel {
  private GsheetWidget gsheetFields;

  public GsheetSettingsPanel(Composite parent, PropertiesBase<?> properties, Runnable changeCallback, Consumer<StatusMessage> errorConsumer) {
    super(parent, properties, changeCallback, errorConsumer);
    setLayout(Utils.createGridLayout(2, 0, 0));
    // Replaces the fill layout data that the base constructor set.
    setLayoutData(Utils.fillGridData());
    
    var self = this;
    
    new HelpLabel(self, "Gsheet Options", "Allows to specify the Gsheet related options");


    gsheetFields = new GsheetWidget(self, true, false);


    new IndentedLabel(self, 2);

    new HelpLabel(self, "Attachment Options",
        "Configure where and how attachments are exported. Applicable only if you are exporting from Objects with base64 fields like Attachment, Document, ContentVersion etc.,")
            .setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
    Utils.createButton(self, "Edit Attachment Options", () -> this.openAttachmentOptions());

    loadFields();
  }
  
  private void openAttachmentOptions() {       
    // Opens AttachmentExportDialog over the same properties object, whereas GsheetOptionsPanel
    // opens AttachmentImportDialog.
    new AttachmentExportDialog(Utils.getModalShell(), properties).open();
  }

  private void loadFields() {
    // Values are passed as read, possibly null, without the emptyIfNull step the other panels use.
    gsheetFields.setSheetName(properties.getString("gsheet_sheet_name"));
    gsheetFields.setSpreadsheetTitle(properties.getString("gsheet_sheet_title"));
    gsheetFields.setUrl(properties.getString("gsheet_url"));
  }

  @Override
  protected void save() {
    properties.setString("gsheet_sheet_title", gsheetFields.getSpreadsheetTitle());
    properties.setString("gsheet_sheet_name", gsheetFields.getSheetName());
    properties.setString("gsheet_url", gsheetFields.getUrl());
  }

  @Override
  public boolean isValid() {
    // Returns the widget's result without sending anything to errorConsumer.
    return gsheetFields.isConnectionValid();
  }

  public void setAccount(DataAccount account) {
    this.gsheetFields.setAccount(account);  
  }

}
