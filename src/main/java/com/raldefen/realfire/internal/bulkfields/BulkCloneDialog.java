/*
 * Copies custom fields from an object on one connection to an object on another, with optional
 * field permissions on the target. createDialogArea wires the pickers: a source connection fills
 * the source objects, and a source object fills the field list with its custom fields. A target
 * connection fills the target objects and the profile selector. okPressed validates the choices,
 * asks before overwriting fields that already exist, and runs cloneFields under the progress
 * runner. cloneFields retrieves the fields, renames them with normalizeFieldName, adds permissions
 * and deploys them to the target, and the dialog stays open for further copies.
 */
package com.raldefen.realfire.internal.bulkfields;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.DeployResult;
import com.raldefen.common.sfdc.model.MetadataPackage;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.widgets.DatatableBuilder;
import com.raldefen.realfire.internal.common.widgets.ListSelectionWidget;
import com.raldefen.realfire.internal.connection.ConnectionComboPicker;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.RetrieveResult;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.connection.picker.SobjectComboComposite;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.sforce.soap.metadata.CustomField;
import com.sforce.soap.metadata.CustomObject;
import com.sforce.soap.metadata.PermissionSet;
import com.sforce.soap.metadata.PermissionSetFieldPermissions;
import com.sforce.soap.metadata.Profile;
import com.sforce.soap.metadata.ProfileFieldLevelSecurity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * To use this,
 * <pre>
 * <code>
 *  BulkCloneDialog d = new BulkCloneDialog(shell, connection, objectName, fields);
 *  d.open();
 * </code>
 * </pre>
 *
 */
public class BulkCloneDialog extends BaseDialog2 {

  /**
   * The source pickers drive the field list, while the target pickers only supply the connection
   * and object the fields are deployed to.
   */
  private ConnectionComboPicker sourceConnection;
  private ConnectionComboPicker targetConnection;
  private SobjectComboComposite sourceObjectCombo;
  private SobjectComboComposite targetObjectCombo;
  
  private ListSelectionWidget<SobjectField> fieldList;
  private AccessPermissionsComposite accessPermissions;
  
  private Refresher progressRunner = new Refresher();
  private Composite topComposite;
  private Composite dialogArea;

  /**
   * These are applied once, when createDialogArea builds the widgets; initialObject and
   * initialFields may be null or empty.
   */
  private SalesforceConnection initialConnection;
  private String initialObject;
  private List<SobjectField> initialFields;

  public BulkCloneDialog(Shell parentShell, SalesforceConnection initialConnection, String initialObject, List<SobjectField> initialFields) {
    super(parentShell, BulkCloneDialog.class.getCanonicalName(), true, true);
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
    setMessage("Select Source/Target connection details and then select list of fields to be cloned. You can also selection list of options available for copying.");
    setTitle("Bulk Clone Fields");
    dialogArea = (Composite) super.createDialogArea(parent);
    
    topComposite = new Composite(dialogArea, SWT.NONE);
    topComposite.setLayout(new GridLayout(3, false));
    topComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
    
    
    new Label(topComposite, SWT.NONE).setText("Source");
    
    sourceConnection = new ConnectionComboPicker(topComposite);
    sourceConnection.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    sourceConnection.setSelectionListener((connection) -> loadSourceObjects(connection));
    
    // Choosing a source object replaces the field list with that object's custom fields.
    sourceObjectCombo = new SobjectComboComposite(topComposite, null, null, null, (s) -> loadCustomFields(s));
    sourceObjectCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));


    new Label(topComposite, SWT.NONE).setText("Target");
    
    targetConnection = new ConnectionComboPicker(topComposite);
    targetConnection.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    targetConnection.setSelectionListener((connection) -> loadTargetObjects(connection));
    
    // The target object has no listener because it is only read in okPressed.
    targetObjectCombo = new SobjectComboComposite(topComposite, null, null, null, null);
    targetObjectCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    
    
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

    new Label(topComposite, SWT.NONE).setText("Access");
    
    this.accessPermissions = new AccessPermissionsComposite(topComposite, SWT.NONE);
    accessPermissions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    
    // Fills the source object combo from the picker's current selection, so it holds a list, empty
    // when nothing is selected, before the initial connection and object are applied.
    loadSourceObjects(sourceConnection.getSelectedConnection());

    sourceConnection.setSelectedConnection(initialConnection);
    
    if(Dtils.isNotBlank(initialObject)) sourceObjectCombo.selectByName(initialObject);
    
    // We need to set list of fields after objectCombo selection - as listener auto clears all selections and data on object selection change
    fieldList.setSelectedItems(Utils.nonNullList(initialFields));
    // resetFilter runs only when initial fields were passed, so an empty start leaves the widget's
    // filter as it is.
    if(initialFields != null && !initialFields.isEmpty()) {
      fieldList.resetFilter();
    }
    
    // Fills the target object combo and the profile selector from the target picker's starting
    // connection, or clears the combo when none is selected.
    loadTargetObjects(targetConnection.getSelectedConnection());
    
    return dialogArea;
  }
  
  /**
   * Reads the object's fields from a copy of the selected source connection and keeps only custom
   * ones. Clearing the selection before setting items leaves no field from the previous object
   * selected. The object is dereferenced, so it must be non-null.
   */
  private void loadCustomFields(SobjectSummary object) {
    List<SobjectField> customFields = sourceConnection.getSelectedConnectionCopy()
        .getObjectDetails(object.getName())
        .getFields().stream().filter((field) -> field.isCustom()).collect(Collectors.toList());
    
    fieldList.clearSelection();
    fieldList.setItems(customFields);
  }

  /**
   * A null connection empties the combo instead of keeping the previous connection's objects;
   * otherwise only objects that accept custom fields are listed.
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

  private void loadTargetObjects(SalesforceConnection connection) {
    if(connection == null) {
      targetObjectCombo.setSummaries(new ArrayList<>());
    } else {
      List<SobjectSummary> fieldableObjects = connection.getSobjectsList(false).getSobjects().stream()
              .filter((o) -> o.isCustomFieldable()).collect(Collectors.toList());
      
      targetObjectCombo.setSummaries(fieldableObjects);
      
      // Profiles load only for a non-null connection, so when the connection is cleared the
      // selector keeps its earlier items.
      accessPermissions.loadProfiles(connection);
    }
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    // The OK id makes this button run okPressed. The cancel id closes the
    // dialog.
    createButton(parent, IDialogConstants.OK_ID, "Copy Fields", true);
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
  }
  
  @Override
  protected void okPressed() {
    // The empty-selection check comes first, so its message shows before any connection or object
    // check.
    List<SobjectField> fieldsToClone = fieldList.getSelectedItems();
    
    if(fieldsToClone.isEmpty()) {
      setErrorMessage("Please select one or more Fields and try again.");
      return;
    }

    // These connection copies serve the whole copy; a null result is caught by the check below.
    SalesforceConnection sourceConn = sourceConnection.getSelectedConnectionCopy();
    SalesforceConnection targetConn = targetConnection.getSelectedConnectionCopy();
    
    SobjectSummary sourceObject = sourceObjectCombo.getSelected();
    SobjectSummary targetObject = targetObjectCombo.getSelected();
    
    if(sourceConn == null || targetConn == null || sourceObject == null || targetObject == null) {
      setErrorMessage("Please select Source and Target Connection and Object and try again.");
      return;
    }
    
    // The existing-field check uses normalized names, matching the names cloneFields deploys. For
    // example, a source field ns__Score__c counts as existing when the target already has
    // Score__c.
    SobjectDetails targetOd = targetConn.getObjectDetails(targetObject.getName()); 
    
    // check if any of the target fields is already present or not - ask user to confirm
    List<SobjectField> targetAlreadyExists = fieldList.getSelectedItems().stream()
        .filter((f) -> targetOd.isValidField(normalizeFieldName(f.getName())))
        .collect(Collectors.toList());
    
    // Declining returns with nothing changed and the selections kept, so the user can adjust them
    // and retry.
    if(!targetAlreadyExists.isEmpty()) {
      boolean confirm = Utils.askQuestion("Some Fields Exists", 
          "Following selected fields already exists in target Object " + targetObject.getUILabel() + ". Are you sure you want to overwrite them?\n\n"
          + Dtils.join(Dtils.mapValues(targetAlreadyExists, SobjectField::getName), "\n"));
      
      if(!confirm) {
        return;
      }
    }
        
    // Widget values are read here, before progressRunner.run, and the task uses only these
    // captured locals.
    String targetAccessLevel = accessPermissions.getAccessLevel();
    List<Proset> targetProfiles = accessPermissions.getSelectedProfiles();
    
    String labelFinal = "Copying " + fieldsToClone.size() + " Fields...";

    // okPressed never calls super, so the dialog stays open. The info message appears only when
    // cloneFields returns without throwing.
    progressRunner.run(dialogArea, labelFinal , m -> {
      cloneFields(sourceConn, sourceObject, targetConn, targetObject, fieldsToClone, targetProfiles, targetAccessLevel, m);
      
      Utils.showInfo(fieldsToClone.size() + " Field(s) copied",
          fieldsToClone.size() + " Field(s) have been copied over to " + targetObject.getName() + ". You can select new object/fields to be copied over or click on Close to close the dialog.");
    });
  }
  
  
  /**
   * A failed retrieve or deploy throws BusinessException. The temporary directories are removed
   * either way, and the target description is refreshed only after a successful deploy.
   */
  private void cloneFields(SalesforceConnection sourceConn, SobjectSummary sourceObject,
      SalesforceConnection targetConn, SobjectSummary targetObject, List<SobjectField> fieldsToClone,
      List<Proset> profiles, String accessLevel, IProgressMonitor monitor) {
    
    MetadataPackage packageForRetrieve = new MetadataPackage();
    
    for(SobjectField f : fieldsToClone) {
      // Members take the form Object.Field; for example, source Account with field ns__Score__c
      // gives Account.ns__Score__c.
      packageForRetrieve.add(MetadataType.CustomField, sourceObject.getName() + "." + f.getName());
    }
    
    RetrieveResult result = sourceConn.getMetadataService().retrieve(packageForRetrieve, monitor);
    
    // update field names
    MetadataPackage packageForObjects = new MetadataPackage();
    // The retrieve result is checked inside the try, so its cleanup in finally runs even when
    // retrieval failed.
    try {
      if(!result.isSuccess()) {
        throw new BusinessException("Could not retrieve metadata from Source Connection " + sourceConn.getName() + " - " + result.getMessage());
      }
    
      // Retrieved fields arrive inside CustomObject files. Each object's fields are renamed, and
      // the object is saved under the target object's file name, so the deploy puts the fields on
      // the target whatever the source object was called.
      List<File> objFiles = MetadataUtils.listFiles(result.getRetrieveDir(), MetadataType.CustomObject);
      for(File objFile : objFiles) {
        CustomObject obj = MetadataUtils.readFile(objFile, CustomObject.class);
     
        for(CustomField f : obj.getFields()) {
          f.setFullName(normalizeFieldName(f.getFullName()));
        
          packageForObjects.add(MetadataType.CustomField, targetObject.getName() + "." + f.getFullName());
        }
      
        packageForObjects.save(MetadataType.CustomObject, MetadataUtils.getFileName(MetadataType.CustomObject, targetObject.getName()), obj); 
      }
    
      // The comparison ignores case, so any other level text, read and edit included, produces
      // permission entries.
      if(!accessLevel.equalsIgnoreCase("no_access")) {
        applyPermissions(targetObject, fieldsToClone, profiles, accessLevel, packageForObjects);
      }
    
      // The renamed fields and any Profile or PermissionSet entries deploy together in this one
      // package.
      DeployResult deployResult = targetConn.getMetadataService().deploy(packageForObjects, monitor);
    
      if(!deployResult.isSuccess()) {
        throw new BusinessException(deployResult.getErrorDetails());
      }
    } finally {
      // Both the retrieve directory and the deploy package directory are removed, whether the
      // deploy succeeded or threw.
      result.cleanup();
    
      Dtils.deleteDirQuietly(packageForObjects.getDir());
    }
    
    // refresh target object
    targetConn.describeObject(targetObject.getName(), true);
  }

  /**
   * Builds one Profile for each proset flagged as a profile and one PermissionSet for each flagged
   * as a permset. The two checks are independent, so a proset with both flags gets both. Each
   * holds only field permissions, one per cloned field, under the normalized target name so it
   * matches the deployed field. Edit sets readable and editable, and any other level sets readable
   * only. For example, level read on target Account with field ns__Score__c gives
   * Account.Score__c, readable true, editable not set.
   */
  private void applyPermissions(SobjectSummary targetObject, List<SobjectField> fieldsToClone, List<Proset> profiles,
      String accessLevel, MetadataPackage packageForObjects) {
    // now add profile fls
        
    for(Proset p : profiles) {
      if(p.isProfile()) {
        Profile profile = new Profile();
        profile.setFullName(p.getName());
        
        ProfileFieldLevelSecurity[] pfld = fieldsToClone.stream().map((f) -> {
          ProfileFieldLevelSecurity pf = new ProfileFieldLevelSecurity();
          pf.setField(targetObject.getName() + "." + normalizeFieldName(f.getName()));
          if(accessLevel.equalsIgnoreCase("edit")) {
            pf.setEditable(true);
            pf.setReadable(true);
          } else {
            pf.setReadable(true);
          }
          return pf;
        }).toArray(s -> new ProfileFieldLevelSecurity[s]);
        
        profile.setFieldPermissions(pfld);
        
        packageForObjects.add(MetadataType.Profile, profile);
      }
      
      if(p.isPermset()) {
        PermissionSet permset = new PermissionSet();
        permset.setFullName(p.getName());
        
        PermissionSetFieldPermissions[] pfld = fieldsToClone.stream().map((f) -> {
          PermissionSetFieldPermissions pf = new PermissionSetFieldPermissions();
          pf.setField(targetObject.getName() + "." + normalizeFieldName(f.getName()));
          if(accessLevel.equalsIgnoreCase("edit")) {
            pf.setEditable(true);
            pf.setReadable(true);
          } else {
            pf.setReadable(true);
          }
          return pf;
        }).toArray(s -> new PermissionSetFieldPermissions[s]);
        
        permset.setFieldPermissions(pfld);
        
        packageForObjects.add(MetadataType.PermissionSet, permset);
      }
    }
    
  }

  
  /**
   * If field is some__some__c - this returns some__c
   */
  private String normalizeFieldName(String name) {
    // Strips a trailing __c, drops everything up to the first remaining __, then appends __c.
    // ns__Score__c becomes ns__Score, then Score, then Score__c. a__b__c__c becomes a__b__c, then
    // b__c, then b__c__c, so only the first prefix goes. A name without __c, such as Name, still
    // gains it and becomes Name__c.
    String newName = StringUtils.removeEnd(name, "__c");
    
    if(newName.contains("__")) newName = StringUtils.substringAfter(newName, "__");
    
    newName += "__c";
    
    return newName;
  }
}
