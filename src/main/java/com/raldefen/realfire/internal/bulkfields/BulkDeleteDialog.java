/*
 * Deletes the user's chosen custom fields from an object on one connection, with optional purging.
 * createDialogArea wires the connection picker to fill the object combo and the object combo to
 * fill the field list, then applies the initial connection, object and fields. okPressed sorts and
 * confirms the selection and runs deleteFields under the progress runner, which deletes through
 * the metadata service and reloads the object's details. The task then rebuilds the field list and
 * clears the selection, and the dialog stays open for more deletions.
 */
package com.raldefen.realfire.internal.bulkfields;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.DeployResult;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.widgets.DatatableBuilder;
import com.raldefen.realfire.internal.common.widgets.ListSelectionWidget;
import com.raldefen.realfire.internal.connection.ConnectionComboPicker;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.connection.picker.SobjectComboComposite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class BulkDeleteDialog extends BaseDialog2 {

  private ConnectionComboPicker sourceConnection;
  private SobjectComboComposite sourceObjectCombo;
  
  private ListSelectionWidget<SobjectField> fieldList;
  
  private Refresher progressRunner = new Refresher();
  private Composite topComposite;
  private Composite dialogArea;
  /**
   * These constructor values are applied once in createDialogArea; initialObject and initialFields
   * may be null or empty.
   */
  private SalesforceConnection initialConnection;
  private Label optionsLabel;
  private Composite optionsComposite;
  private Button purgeButton;

  private List<SobjectField> initialFields;

  private String initialObject;
  
  public BulkDeleteDialog(Shell parentShell, SalesforceConnection initialConnection, String initialObject, List<SobjectField> initialFields) {
    super(parentShell, BulkDeleteDialog.class.getCanonicalName(), true, true);
    
    this.initialConnection = initialConnection;
    this.initialObject = initialObject;
    this.initialFields = initialFields;
  }

  @Override
  protected Point getRfeInitialSize() {
    return new Point(800, 600);
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    setMessage("Select Source Connection/Object and then select list of fields to be deleted.");
    setTitle("Bulk Delete Fields");
    dialogArea = (Composite) super.createDialogArea(parent);
    
    topComposite = new Composite(dialogArea, SWT.NONE);
    topComposite.setLayout(new GridLayout(3, false));
    topComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
    
    
    new Label(topComposite, SWT.NONE).setText("Source");
    
    sourceConnection = new ConnectionComboPicker(topComposite);
    sourceConnection.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    sourceConnection.setSelectionListener((connection) -> loadSourceObjects(connection));
    
    // Selecting an object replaces the field list with that object's custom fields.
    sourceObjectCombo = new SobjectComboComposite(topComposite, null, null, null, (s) -> loadCustomFields(s));
    sourceObjectCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

    
    Label l = new Label(topComposite, SWT.NONE);
    l.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
    l.setText("Fields");
        
    DatatableBuilder<SobjectField> tb = new DatatableBuilder<>();
    tb.setSearchable(true);
    tb.setFilterEnabled(true);
    tb.setTextFunction(f -> f.getLabel() + " (" + f.getName() + " - " + f.getTypeExtended() + ")");
    tb.setSearchLabel("Search Fields");
    
    this.fieldList = new ListSelectionWidget<>(topComposite, tb);
    fieldList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

    
    optionsLabel = new Label(topComposite, SWT.NONE);
    optionsLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    optionsLabel.setText("Options");
    
    optionsComposite = new Composite(topComposite, SWT.NONE);
    GridLayout layout = new GridLayout(1, false);
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    optionsComposite.setLayout(layout);
    optionsComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    
    // Its state is read in okPressed and passed to deleteFields as the purge-on-delete option.
    purgeButton = new Button(optionsComposite, SWT.CHECK);
    purgeButton.setText("Purge Fields");
    
    sourceConnection.setSelectedConnection(initialConnection);
    
    if(Dtils.isNotBlank(initialObject)) sourceObjectCombo.selectByName(initialObject);
    
    // The initial fields are set after the object is selected, because loading an object's fields
    // clears the selection.
    fieldList.setSelectedItems(Utils.nonNullList(initialFields));
    if(initialFields != null && !initialFields.isEmpty()) {
      fieldList.resetFilter();
    }
    
    return dialogArea;
  }
  
  /**
   * Reads fields from a copy of the selected connection and keeps only custom ones. The selection
   * is cleared first, so no field from the previous object stays selected. The delete task also
   * calls this afterwards to show the fields that remain.
   */
  private void loadCustomFields(SobjectSummary object) {
    List<SobjectField> customFields = sourceConnection.getSelectedConnectionCopy()
        .getObjectDetails(object.getName())
        .getFields().stream().filter((field) -> field.isCustom()).collect(Collectors.toList());
    
    fieldList.clearSelection();
    fieldList.setItems(customFields);
  }

  /**
   * A null connection empties the object combo; otherwise only objects that accept custom fields
   * are listed.
   */
  private void loadSourceObjects(SalesforceConnection connection) {
    if(connection == null) {
      sourceObjectCombo.setSummaries(new ArrayList<>());
    } else {
      List<SobjectSummary> fieldableObjects = connection.getSobjectsList(false).getSobjects().stream()
              .filter((o) -> o.isCustomFieldable()).collect(Collectors.toList());
      
      sourceObjectCombo.setSummaries(fieldableObjects);
    }
  }


  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    // The OK id routes to okPressed, which never calls super, so the dialog stays open.
    createButton(parent, IDialogConstants.OK_ID, "Delete Fields", true);
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
  }
  
  @Override
  protected void okPressed() {
    List<SobjectField> fieldsToClone = fieldList.getSelectedItems();
    
    // Sorting by UI label happens before the empty check, which is harmless on an empty list, and
    // the confirmation lists the names in this order.
    Collections.sort(fieldsToClone, TypeUtils.compare(eachField -> eachField.getUILabel()));    
    
    if(fieldsToClone.isEmpty()) {
      setErrorMessage("Please select one or more Fields and try again.");
      return;
    }

    SalesforceConnection sourceConn = sourceConnection.getSelectedConnectionCopy();
    
    SobjectSummary sourceObject = sourceObjectCombo.getSelected();
        
    // Lists every selected field name, one per line; declining returns with nothing deleted.
    boolean confirm = Utils.askQuestion("Delete Fields?",
        "Are you sure you want to delete following fields from "+ sourceObject.getName() + "\n\n"
        + Dtils.join(Dtils.mapValues(fieldsToClone, SobjectField::getName), "\n"));
    
    if(!confirm) {
      return;
    }
    
    // The checkbox state and count are captured before the task starts, and the task uses only
    // these locals plus the connection and object read above.
    boolean purge = purgeButton.getSelection();
    int count = fieldsToClone.size();
    
    String labelFinal = "Deleting " + count + " Fields...";

    progressRunner.run(dialogArea, labelFinal , m-> {
      deleteFields(sourceConn, sourceObject, fieldsToClone, purge, m);
      
      // Rebuilding the list touches widgets, so it goes through Utils.runInUiThread. It reloads
      // from the object combo's selection as it stands at that moment.
      Utils.runInUiThread(() -> {
        loadCustomFields(sourceObjectCombo.getSelected());
        fieldList.clearSelection();
      });
      
      Utils.showInfo(count + " Field(s) Deleted",
          count + " Field(s) have been deleted from " + sourceObject.getUILabel() + ". You can select new Fields to be Deleted or click on Close button to close the dialog.");
    });
  }
  
  
  /**
   * Builds Object.Field names and deletes them in one call with rollback on error and single
   * package set. For example, Account with A__c and B__c gives Account.A__c and Account.B__c. A
   * failed result throws BusinessException, so details are reloaded only after success, and the
   * okPressed task then skips its list reload and info message.
   */
  private void deleteFields(SalesforceConnection sourceConn, SobjectSummary sourceObject, List<SobjectField> fieldsToDelete, boolean purge, IProgressMonitor monitor) {
    List<String> toDelete = fieldsToDelete.stream().map(f -> sourceObject.getName() + "." + f.getName()).collect(Collectors.toList());

    DeployOptions options = new DeployOptions();
    options.setRollbackOnError(true);
    options.setSinglePackage(true);
    options.setPurgeOnDelete(purge);
    
    DeployResult result = sourceConn.getMetadataService().delete(MetadataType.CustomField, toDelete, options, monitor);
    
    if(!result.isSuccess()) {
      throw new BusinessException(result.getErrorDetails());
    }

    sourceConn.loadObjectDetails(sourceObject.getName(), true, monitor);
  }
}
