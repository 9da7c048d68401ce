/*
 * Turns decoded REST response maps into SfdcRecord objects collected in SfdcRecordSet instances.
 * toRecordSet looks up sobject details through the connection and calls convertRecord for each
 * map. convertRecord builds a record of the class chosen by createRecord, registers each key as a
 * column, and converts nested maps into child record sets, parent records or JSON text. The class
 * map used by createRecord is static, shared by all instances, and built once under a lock.
 */
package com.raldefen.realfire.internal.connection.records;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.realfire.internal.connection.SfdcRestConnection;
import com.raldefen.realfire.internal.connection.model.query.ApexTriggerRecord;
import com.raldefen.realfire.internal.connection.model.query.FolderRecord;
import com.raldefen.realfire.internal.connection.model.query.GroupRecord;
import com.raldefen.realfire.internal.connection.model.query.PageLayoutRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.query.TabRecord;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.connection.model.query.ValidationRuleRecord;
import com.raldefen.realfire.internal.connection.model.query.WorkflowRuleRecord;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.connection.model.valueset.ValueSetRecord;
import com.raldefen.realfire.internal.reportsmgmt.model.ReportRecord;
import com.raldefen.realfire.internal.usersmgmt.model.UserRoleRecord;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class RecordMapper {

  protected final SfdcRestConnection connection;
  private static Map<String, Class> recordTypes;

  public RecordMapper(SfdcRestConnection connection) {
    this.connection = connection;
  }

  protected SfdcRecord convertRecord(
      SobjectDetails sobject,
      SfdcRecordSet recordSet,
      Map<String, Object> fieldValues) {
    // Requires an attributes map; the id is the last path segment of its url.
    String recordId = getRecordId(fieldValues);

    SfdcRecord record =
        createRecord(sobject)
            .setConnection(connection.getOrg())
            .setSobject(sobject)
            .setId(recordId);

    // Keys are processed in the map's own iteration order, which is also the order in which
    // addField sees them.
    for (String fname : fieldValues.keySet()) {
      // Exclude this attribute
      if (fname.equalsIgnoreCase("attributes")) {
        continue;
      }

      // Yields between fields so that long conversions let other threads run.
      Thread.yield();
      // Nested parent records are converted with a null recordSet, so their fields do not become
      // columns of the outer result.
      if (recordSet != null) {
        recordSet.addField(fname);
      }
      Object value = fieldValues.get(fname);

      // Check if it has nested records
      if (value instanceof Map) {
        // The records key is checked first, so a map carrying both records and attributes becomes
        // a child record set.
        if (isRecordSet(value)) {
          Map recordsMap = (Map) value;
          // Subquery rows all take the sobject of their first row, and totalSize is copied onto
          // the child set.
          SfdcRecordSet results = toRecordSet((List) recordsMap.get("records"), false);
          results.setTotalSize(TypeUtils.toInteger(recordsMap.get("totalSize")));
          value = results;
        } else if (isSobjectRecord(value)) {
          // A related parent record is converted recursively with the sobject details named by its
          // own attributes.type.
          SobjectDetails parentSobject = connection.getSobjectDetails(getSobjectType((Map) value));
          value = convertRecord(parentSobject, null, (Map) value);
        } else {
          // If not then convert it to JSON
          value = JsonMapper.INSTANCE.toJsonUnchecked(value);
        }
      }

      SobjectField field = sobject.getField(fname);
      if (field != null) {
        value = field.convertValue(value);
      }
      record.setField(fname, value);
    }

    // If it is custom metadata set the name
    if (recordSet != null && recordSet.getSobject().isCustomMetadataObject()) {
      record.setCustomMetadataName(record.getString("developername"));
    }

    return record;
  }

  /**
   * Synchronized so that the lazy creation of the static map happens once. Names without an entry,
   * such as Account, produce a plain SfdcRecord.
   */
  private static synchronized SfdcRecord createRecord(SobjectDetails sobject) {
    if (recordTypes == null) {
      recordTypes = new StringMap();

      recordTypes.put("User", UserRecord.class);
      recordTypes.put("UserRole", UserRoleRecord.class);
      recordTypes.put("Group", GroupRecord.class);
      recordTypes.put("GlobalValueSet", ValueSetRecord.class);
      recordTypes.put("Report", ReportRecord.class);
      recordTypes.put("Folder", FolderRecord.class);
      recordTypes.put("ApexTrigger", ApexTriggerRecord.class);
      recordTypes.put("WorkflowRule", WorkflowRuleRecord.class);
      recordTypes.put("ValidationRule", ValidationRuleRecord.class);
      recordTypes.put("Layout", PageLayoutRecord.class);
      recordTypes.put("TabDefinition", TabRecord.class);

    }
    Class rCls = recordTypes.get(sobject.getName());
    if (rCls == null) {
      return new SfdcRecord();
    } else {
      // Dtils.newInstance creates the mapped subclass, so "User" gives a UserRecord.
      return (SfdcRecord) Dtils.newInstance(rCls);
    }
  }

  protected SfdcRecordSet toRecordSet(
      List<Map<String, Object>> requestResults,
      boolean useRecordTypeForSobject) {
    // Convert the results into a record set
    SfdcRecordSet resultSet = new SfdcRecordSet();
    // An empty list yields an empty set with no sobject assigned.
    if (!requestResults.isEmpty()) {
      SobjectDetails sobject = null;
      if (!useRecordTypeForSobject) {
        // In single-type mode, the first row's attributes.type decides the sobject for every row.
        sobject = connection.getSobjectDetails(getSobjectType(requestResults.get(0)));
      }

      for (Map<String, Object> fieldValues : requestResults) {
        Thread.yield();
        if (useRecordTypeForSobject) {
          // In per-row mode, each row resolves its own details, so one result may mix sobjects.
          sobject = connection.getSobjectDetails(getSobjectType(fieldValues));
        }
        resultSet.setSobject(sobject); // Set sobject just in case if this is multi type field, this
                                  // will be the last sobject

        SfdcRecord record = convertRecord(sobject, resultSet, fieldValues);
        resultSet.addRecord(record);
      }
    }

    return resultSet;
  }

  protected boolean isRecordSet(Object value) {
    Map mval = (Map) value;
    if (mval.get("records") != null) {
      return true;
    } else {
      return false;
    }
  }

  protected boolean isSobjectRecord(Object value) {
    Map mval = (Map) value;
    if (mval.get("attributes") != null) {
      return true;
    } else {
      return false;
    }
  }

  protected String getRecordId(Map<String, Object> recordValues) {
    // Example: a url ending in "/Account/001xx" gives "001xx", and a url with no slash gives an
    // empty string.
    return StringUtils.substringAfterLast(
        (String) ((Map) recordValues.get("attributes")).get("url"), "/");
  }

  protected String getSobjectType(Map<String, Object> recordValues) {
    Map attrMap = (Map) recordValues.get("attributes");
    if (attrMap == null) {
      throw new SystemException("attributes is null");
    }

    Object oType = attrMap.get("type");
    if (oType == null) {
      throw new SystemException("Object is null");
    }

    // Lowercased, so "Account" becomes "account" before it reaches getSobjectDetails.
    return oType.toString().toLowerCase();
  }
}
