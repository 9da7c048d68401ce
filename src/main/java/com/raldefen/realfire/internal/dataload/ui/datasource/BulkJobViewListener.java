/*
 * Selection handler for the BulkJobIdPanel button. It reads the panel's job id text and asks the
 * Salesforce connection to open that id as a path, or reports an error when the field is blank.
 */
package com.raldefen.realfire.internal.dataload.ui.datasource;

import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.events.SelectionEvent;

class BulkJobViewListener extends CheckedSelectionAdapter {
  final BulkJobIdPanel panel;
  private final Consumer errorConsumer;
  private final SalesforceConnection connection;

  BulkJobViewListener(BulkJobIdPanel panel, Consumer errorConsumer, SalesforceConnection connection) {
    this.panel = panel;
    this.errorConsumer = errorConsumer;
    this.connection = connection;
  }

  @Override
  public void rfeWidgetSelected(SelectionEvent e) {
    if (StringUtils.isBlank(this.panel.bulkJobIdText.getText())) {
      this.errorConsumer.accept(StatusMessage.error("Please enter a bulk job id and try again"));
      return;
    }

    // The id gets a leading slash, so typing ABC opens the path /ABC.
    this.connection.openUrl("/" + panel.bulkJobIdText.getText());
  }
}
