/*
 * Loads and caches field-level security metadata and records for one Salesforce connection, and
 * writes permission changes back. The FieldPermissions describe is fetched once, and the values of
 * its Field picklist, in the form Object.Field, drive both the object list and each object's field
 * list. Field lists are cached per lowercased object name and also by full name.
 * queryFieldSecurity clears every cache first, so containsField and isReadOnly answer only for
 * fields loaded since the last query. Saves split changes into updates and inserts, then copy
 * per-record errors or ids back onto the permission objects.
 */
package com.raldefen.realfire.internal.compareprosets.fields;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.realfire.internal.ui.MultiValueMap;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.compareprosets.fields.model.FieldPermission;
import com.raldefen.realfire.internal.compareprosets.fields.model.FieldSecurityInfo;
import com.raldefen.realfire.internal.compareprosets.fields.model.SecurityField;
import com.raldefen.realfire.internal.compareprosets.objects.model.SecuritySobject;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.sobject.PicklistValue;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class FieldPermissionRepository {

  private SalesforceConnection connection;
  /**
   * Maps an object name in lower case to its fields and is filled only by loadFields; a key that
   * is present means that object has already been loaded.
   */
  private MultiValueMap<String, SecurityField> multimap = new MultiValueMap<>();
  /**
   * Keyed by the full picklist value such as Account.Name, so containsField and isReadOnly must be
   * given that same form.
   */
  private StringMap<SecurityField> fieldsByFullName = new StringMap<>();
  private List<SecuritySobject> sobjects;
  /**
   * Null until describeFieldPermissions first runs and again after clearCache.
   */
  private SobjectDetails fieldPermissionsDetails = null;

  public FieldPermissionRepository(SalesforceConnection connection) {
    this.connection = connection;
  }

  /**
   * Drops all cached metadata so that later calls describe and load again; queryFieldSecurity
   * calls this before each query.
   */
  public void clearCache() {
    multimap.clear();
    fieldsByFullName.clear();
    fieldPermissionsDetails = null;
    sobjects = null;
  }

  public List<SecuritySobject> getSobjects(IProgressMonitor monitor) {
    if (sobjects == null) {
      loadSobjects(monitor);
    }
    return sobjects;
  }

  private SobjectDetails describeFieldPermissions(IProgressMonitor monitor) {
    if (null == fieldPermissionsDetails) {
      fieldPermissionsDetails = connection.loadObjectDetails("FieldPermissions", true, monitor);
    }
    return fieldPermissionsDetails;
  }

  /**
   * Builds one SecuritySobject for each distinct object prefix among the Field picklist values, in
   * picklist order. For Account.Name and Account.Phone only Account is added, because seen.add
   * returns false the second time. The HashSet compares prefixes case-sensitively.
   */
  private void loadSobjects(IProgressMonitor monitor) {
    List list = new ArrayList<>();
    Set<String> seen = new HashSet<>();
    for (PicklistValue value : describeFieldPermissions(monitor).getField("Field").getPicklistValues()) {
      String sobjectName = StringUtils.substringBefore(value.getValue(), ".");
      if (!seen.add(sobjectName)) {
        continue;
      }
      SobjectSummary summary = findSobjectSummary(sobjectName, monitor);

      // An object the connection cannot find still gets an entry, with its API name used as the
      // label.
      if (summary == null) {
        list.add(new SecuritySobject()
            .setLabel(sobjectName)
            .setName(sobjectName));
        continue;
      }

      list.add(new SecuritySobject()
          .setLabel(summary.getLabel())
          .setName(summary.getName()));
    }
    sobjects = list;
  }

  /**
   * Names are lowercased both when stored and when looked up, so Account and account share one
   * entry. An object with no matching picklist values never gets a key, so it is loaded again on
   * every call.
   */
  public List<SecurityField> getFields(String sobjectName, IProgressMonitor monitor) {
    if (!multimap.containsKey(sobjectName.toLowerCase())) {
      loadFields(sobjectName, monitor);
    }
    return Utils.nonNullList(multimap.get2(sobjectName.toLowerCase()));
  }

  /**
   * Creates a SecurityField for each Field picklist value whose prefix matches sobjectName
   * ignoring case. For Account.Name the name is Name and the object is Account. Labels and the
   * read-only flag come from the object's own describe when there is one; otherwise they are left
   * unset.
   */
  private void loadFields(String sobjectName, IProgressMonitor monitor) {
    SobjectDetails details = describeFieldPermissions(monitor);
    SobjectDetails details1 = describeSobject(sobjectName, monitor);
    for (PicklistValue picklistValue : details.getField("Field").getPicklistValues()) {
      String valueSobject = StringUtils.substringBefore(picklistValue.getValue(), ".");
      if (!Dtils.equalsIgnoreCase(valueSobject, sobjectName)) {
        continue;
      }

      SecurityField securityField = new SecurityField();
      securityField.setFullName(picklistValue.getValue());
      securityField.setName(StringUtils.substringAfter(securityField.getFullName(), "."));
      securityField.setSobjectName(valueSobject);
      if (details1 != null) {
        securityField.setSobjectLabel(details1.getLabel());
        SobjectField sobjectField = details1.getField(securityField.getName());
        if (sobjectField != null) {
          securityField.setLabel(sobjectField.getLabel());
          // A field that cannot be updated is marked read-only, and isReadOnly reports this later.
          securityField.setReadonly(!sobjectField.isUpdateable());
        }
      }
      fieldsByFullName.put(securityField.getFullName(), securityField);
      multimap.put(securityField.getSobjectName().toLowerCase(), securityField);
    }
  }

  /**
   * When the failure message contains "not found" this returns null, so loadFields can still list
   * the object's fields without labels; any other failure propagates.
   */
  private SobjectDetails describeSobject(String sobjectName, IProgressMonitor monitor) {
    try {
      return connection.loadObjectDetails(sobjectName, true, monitor);
    } catch (Exception ex) {
      // a missing object yields null
      if (ex.getMessage().contains("not found")) {
        return null;
      }
      throw ex;
    }
  }

  private SobjectSummary findSobjectSummary(String sobjectName, IProgressMonitor monitor) {
    try {
      return connection.getSobjectSummary(sobjectName);
    } catch (Exception ex) {
      // a missing object yields null
      if (ex.getMessage().contains("not found")) {
        return null;
      }
      throw ex;
    }
  }

  public boolean containsField(String fieldName) {
    if (fieldsByFullName != null && fieldsByFullName.containsKey(fieldName)) {
      return true;
    }
    return false;
  }

  /**
   * Runs one FieldPermissions query covering every given permission set id and object name, then
   * attaches the fields of each object in sobjectNames order. Because clearCache runs first, field
   * metadata is described afresh for this result.
   */
  public FieldSecurityInfo queryFieldSecurity(List<Proset> prosets, List<String> sobjectNames, IProgressMonitor monitor) {
    clearCache();
    String query = "select PermissionsEdit, Field, Id, ParentId, PermissionsRead, SobjectType from FieldPermissions  where ParentId in "
        + Dtils.joinAsInClause(Dtils.mapValues(prosets, proset -> (proset.getPermsetId())))
        + " and SobjectType in " + Dtils.joinAsInClause(sobjectNames);

    FieldSecurityInfo info = new FieldSecurityInfo();
    // queryAllRows fetches the matching rows, and each row becomes a FieldPermission bound to this
    // connection.
    info.setPermissions(connection.queryAllRows(query, monitor)
        .getRecords()
        .stream()
        .map(record -> toFieldPermission(record))
        .collect(Collectors.toList()));
    info.setProsets(prosets);

    List fields = new ArrayList<>();
    for (String sobjectName : sobjectNames) {
      fields.addAll(getFields(sobjectName, monitor));
    }
    info.setFields(fields);
    return info;
  }

  private FieldPermission toFieldPermission(SfdcRecord record) {
    FieldPermission permission = new FieldPermission();
    permission.setConnection(connection);
    permission.setId(record.getId());
    permission.setPermsetId(record.getString("ParentId"));
    permission.setEdit(record.getBoolean("PermissionsEdit"));
    permission.setRead(record.getBoolean("PermissionsRead"));
    permission.setField(record.getString("Field"));
    return permission;
  }

  /**
   * Sends updates first and inserts second, each as one batch against the FieldPermissions
   * describe. After each batch, a record with errors hands them to its FieldPermission, and a
   * successful record copies its id back, which gives a newly inserted permission its id. Inserts
   * are picked only from permissions whose id is still null once the update pass has finished.
   */
  public void saveFieldPermissions(List<FieldPermission> permissions, IProgressMonitor monitor) {
    SobjectDetails details = describeFieldPermissions(monitor);

    // permissions with an id are updated, the rest are created
    List updates = permissions.stream()
        .filter(permission -> permission.getId() != null)
        .map(permission -> {
          SfdcRecord update = new SfdcRecord();
          update.setId(permission.getId());
          update.updateField("PermissionsRead", permission.isRead());
          update.updateField("PermissionsEdit", permission.isEdit());
          update.setData(permission);
          return update;
        })
        .collect(Collectors.toList());

    if (!updates.isEmpty()) {
      connection.updateRecords(new SfdcRecordSet(details, updates), monitor);

      for (SfdcRecord record : (List<SfdcRecord>) updates) {
        if (!record.getErrors().isEmpty()) {
          ((FieldPermission) record.getData()).setErrors(record.getErrors());
          continue;
        }

        ((FieldPermission) record.getData()).setId(record.getId());
      }
    }

    List inserts = permissions.stream()
        .filter(permission -> permission.getId() == null)
        .map(permission -> {
          SfdcRecord insert = new SfdcRecord();
          insert.setNewValue("ParentId", permission.getPermsetId());
          insert.setNewValue("Field", permission.getField());
          // SobjectType is the part of Field before the first dot, for example Account for
          // Account.Name.
          insert.setNewValue("SobjectType", StringUtils.substringBefore(permission.getField(), "."));
          insert.updateField("PermissionsRead", permission.isRead());
          insert.updateField("PermissionsEdit", permission.isEdit());
          insert.setNew(true);
          insert.setData(permission);
          return insert;
        })
        .collect(Collectors.toList());
    if (!inserts.isEmpty()) {
      connection.insertRecords(new SfdcRecordSet(details, inserts), monitor);
      for (SfdcRecord record : (List<SfdcRecord>) inserts) {
        if (!record.getErrors().isEmpty()) {
          ((FieldPermission) record.getData()).setErrors(record.getErrors());
          continue;
        }

        ((FieldPermission) record.getData()).setId(record.getId());
      }
    }
  }

  /**
   * A field not loaded since the last query counts as read-only, and so does one marked read-only
   * from its describe. Only a known field without that mark returns false.
   */
  public boolean isReadOnly(String fieldName) {
    if (fieldsByFullName != null) {
      SecurityField field = fieldsByFullName.get(fieldName);
      if (field == null || field.isReadonly()) {
        return true;
      }

      return false;
    }

    return false;
  }
}
