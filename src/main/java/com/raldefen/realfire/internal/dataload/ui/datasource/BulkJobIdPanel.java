/*
 * Panel with a single text field for a bulk job id, stored under the bulk_job_id key of the
 * properties. The constructor lays out a two-column grid and fills the field from the properties.
 * It also adds a button whose BulkJobViewListener reads the same field to open the job. save
 * writes the text back, and isValid rejects blank input.
 */
package com.raldefen.realfire.internal.dataload.ui.datasource;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class BulkJobIdPanel extends AbstractOptionsPanel {

  Text bulkJobIdText;
  /**
   * The same constructor argument is assigned here and in the inherited field, so both refer to
   * one object.
   */
  private PropertiesBase<?> properties;

  public BulkJobIdPanel(Composite parent, SalesforceConnection connection,
      PropertiesBase<?> properties, Runnable changeCallback, Consumer<StatusMessage> errorConsumer) {
    super(parent, properties, changeCallback, errorConsumer);
    this.properties = properties;
    GridLayout layout = new GridLayout(2, false);
    // Zero margins keep the panel flush with its parent's cell.
    layout.marginWidth = 0;
    layout.marginHeight = 0;

    setLayout(layout);

    Label label = new Label(this, SWT.NONE);
    label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
    label.setText("Bulk Job Id");

    bulkJobIdText = new Text(this, SWT.BORDER);
    bulkJobIdText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

    Button button = new Button(this, SWT.NONE);
    button.addSelectionListener(new BulkJobViewListener(this, errorConsumer, connection));
    button.setText("View Job in Salesforce");
    // Spans both columns, so the button sits on its own row under the label and field.
    button.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 2, 1));

    loadBulkJobId();
  }

  private void loadBulkJobId() {
    this.bulkJobIdText.setText(Dtils.emptyIfNull(this.properties.getString("bulk_job_id")));
  }

  @Override
  protected void checkSubclass() {
  }

  @Override
  protected void save() {
    this.properties.setString("bulk_job_id", this.bulkJobIdText.getText());
  }

  @Override
  public boolean isValid() {
    if (StringUtils.isBlank(bulkJobIdText.getText())) {
      // Reports through the consumer, then moves focus to the field so the user can type;
      // whitespace-only text also counts as blank.
      errorConsumer.accept(StatusMessage.error("Please specify Bulk Job Id"));
      bulkJobIdText.setFocus();
      return false;
    }
    
    return true;
  }

}
