/*
 * Panel wrapping a SoqlEditorPanel that edits the soql key of the properties. The constructor
 * installs three preprocessors on the editor. Validation gets a copy of the query with its input
 * placeholders replaced, while the count and build preprocessors throw a BusinessException when
 * values_input_file is set. isValid rejects a blank query, save stores the editor text, and
 * setIncludeDeletedRecords forwards a flag to the editor.
 */
package com.raldefen.realfire.internal.dataload.ui.datasource;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.widgets.SoqlEditorPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class SoqlPanel extends AbstractOptionsPanel {

  private SoqlEditorPanel soqlEditor;
  private SalesforceConnection connection;
  private PropertiesBase<?> properties;

  public SoqlPanel(Composite parent, SalesforceConnection connection, PropertiesBase<?> properties, Runnable changeCallback,
      Consumer<StatusMessage> errorConsumer) {
    super(parent, properties, changeCallback, errorConsumer);
    this.connection = connection;
    this.properties = properties;
    GridLayout layout = new GridLayout(2, false);
    layout.marginWidth = 0;
    layout.marginHeight = 0;

    setLayout(layout);

    Label label = new Label(this, SWT.NONE);
    label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
    label.setText("Soql");
    
    soqlEditor = new SoqlEditorPanel(this, connection, null, errorConsumer);
    soqlEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    // replaceInputVars returns a new string, so the editor's own text keeps its placeholders.
    soqlEditor.setValidationPreprocessor(soql -> this.replaceInputVars(soql));
    soqlEditor.setCountPreprocessor(soql -> checkNoInputFile(soql));
    soqlEditor.setBuildPreprocessor(soql -> checkNoInputFile(soql));

    
    loadSoql();
  }

  private String checkNoInputFile(String soql) {
    // Any non-blank values_input_file triggers the exception, whether or not the query contains a
    // placeholder.
    if (usesInputFile()) {
      throw new BusinessException(
          "It is not possible to asses how many records would be fetched because this Soql uses input file [" + properties.getString("values_input_file") + "]");
    }
    
    return soql;
  }

  public void setIncludeDeletedRecords(boolean includeDeletedRecords) {
    // The record count includes deleted records when this is set.
    soqlEditor.setRecordCountFlag(includeDeletedRecords);
  }

  private void loadSoql() {
    soqlEditor.setSoql((properties.getString("soql")));
  }

  @Override
  protected void checkSubclass() {
  }

  @Override
  protected void save() {
    properties.setString("soql", soqlEditor.getSoql());
  }

  @Override
  public boolean isValid() {
    if (StringUtils.isBlank(soqlEditor.getSoql())) {
      errorConsumer.accept(StatusMessage.error("Please specify Salesforce query"));
      soqlEditor.setFocus();
      return false;
    }
    
    return true;
  }
  
  // Input placeholders are replaced with empty literals so the query can be validated
  private String replaceInputVars(final String soql) {
    
    String soqlF = soql;
    if (usesInputFile()) {
      // Each name returned by Dtils.extractVars is replaced in turn with two single quotes, an
      // empty Soql string literal; the raw cast turns the returned list into List<String>.
      for (String var: (List<String>) (List) Dtils.extractVars(soql)) {
        soqlF = Dtils.replaceVar(soqlF, var, "''");
      }
      
      return soqlF;
    }
    
    // Without an input file the query is returned unchanged, placeholders included.
    return soqlF;
  }

  private boolean usesInputFile() {
    // values_input_file is the key that ExportOptionsPanel's saveSettings writes when export by
    // values is supported.
    return Dtils.isNotBlank(properties.getString("values_input_file"));
  }

}
