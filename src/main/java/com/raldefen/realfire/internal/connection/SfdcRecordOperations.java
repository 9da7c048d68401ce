/*
 * Write operations on Salesforce records: insert, update and delete of ordinary records through
 * the partner or tooling SOAP clients, and create, update, rename and delete of custom metadata
 * records through the metadata client. Each public method first validates and converts the records
 * of a record set. Records that fail get an error attached and are left out, while the rest are
 * collected in recordsList in the order they are sent. The payload is then sent in batches of 200,
 * and each batch result goes to ApiResultHandler together with recordsList. Objects loaded through
 * the tooling API are copied into generated tooling classes by reflection. Each method returns the
 * same record set it was given, so outcomes are read from its records.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.common.sfdc.model.FileContent;
import com.raldefen.realfire.internal.connection.api.ConnectionBase;
import com.raldefen.realfire.internal.connection.api.MetadataClient;
import com.raldefen.realfire.internal.connection.api.PartnerApi;
import com.raldefen.realfire.internal.connection.api.ToolingSoapApi;
import com.raldefen.realfire.internal.connection.model.SfdcSession;
import com.raldefen.realfire.internal.connection.model.query.FieldValue;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.ui.model.Component;
import com.raldefen.realfire.ui.model.ObjectComponent;
import com.google.common.collect.Lists;
import com.sforce.soap.metadata.CustomMetadata;
import com.sforce.soap.metadata.CustomMetadataValue;
import com.sforce.soap.metadata.SaveResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.bind.XmlObject;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class SfdcRecordOperations {
    /**
     * Lower-cased names of the two custom metadata fields that buildCustomMetadata sets
     * separately, as label and full name. isReservedField lower-cases the field name before
     * comparing, so the match ignores case.
     */
    private static final List<String> reservedFieldNames = Dtils.listOf("Label".toLowerCase(),
            "DeveloperName".toLowerCase());
    private static ResourceBundle objectFilterBundle = ResourceBundle
            .getBundle("com/raldefen/realfire/internal/model/object-filter-list");

    private PartnerApi partnerClient;
    private MetadataClient metadataClient;
    private ToolingSoapApi toolingClient;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
    private ApiResultHandler resultProcessor = new ApiResultHandler();
    private SfdcSession session;
    /**
     * Maps a class's canonical name to that class's public methods keyed by method name;
     * findMethod fills it lazily, once per class.
     */
    private Map<String, Map<String, Method>> methodCache = new StringMap();

    public SfdcRecordOperations(SalesforceConnection connection, MetadataClient metadataClient, PartnerApi partnerApi,
            ToolingSoapApi toolingClient) {
        this.session = connection.getSession();
        this.metadataClient = metadataClient;
        this.partnerClient = partnerApi;
        this.toolingClient = toolingClient;
    }

    /**
     * Always throws: an UnsupportedOperationException for an ObjectComponent and a SystemException
     * for any other component.
     */
    public void readComponent(Component component) {
        if (component instanceof ObjectComponent) {
            throw new UnsupportedOperationException("Refactored out method");
        }

        throw new SystemException("Reading component details of " + component + " not supported.");
    }

    public SfdcRecordSet deleteRecords(SfdcRecordSet recordSet, IProgressMonitor monitor) {
        // The count in the progress text includes records that are rejected below.
        monitor.subTask("Deleting " + recordSet.getRecords().size() + " records ");

        try {
            List<SfdcRecord> recordsList = new ArrayList<>();
            // Records with a blank Id get an error and are dropped. recordsList keeps the
            // remaining records in the same order as ids.
            List<String> ids = recordSet.getRecords().stream().map(record -> {
                if (StringUtils.isBlank(record.getId())) {
                    record.addError("Id cannot be blank for delete");
                    return null;
                }
                recordsList.add(record);
                return record.getId();
            }).filter(o -> null != o).collect(Collectors.toList());

            if (!ids.isEmpty()) {
                // The API is chosen by how the object's description was loaded. All records in the
                // set share that object.
                if (recordSet.getSobject().isInitializedViaToolingApi()) {
                    // Example: 450 ids are sent as batches of 200, 200 and 50, and each batch's
                    // results are processed against the full recordsList.
                    Lists.partition(ids, 200).forEach(
                            s -> resultProcessor.processToolingDeleteResults(recordsList, toolingClient.deleteRecords(s)));
                }
                else {
                    Lists.partition(ids, 200).forEach(
                            s -> resultProcessor.processDeleteResults(recordsList, partnerClient.deleteRecords(s)));
                }
            }

            return recordSet;
        }
        catch (Exception e) {
            // Any failure, including one from a later batch, is rethrown as a runtime exception.
            // Batches that were already sent are not undone.
            throw ConnectionBase.toRuntimeException(e);
        }
    }

    public SfdcRecordSet updateRecords(SfdcRecordSet recordSet, IProgressMonitor monitor) {
        monitor.subTask("Updating " + recordSet.getRecords().size() + " records ");
        List<SfdcRecord> recordsList = new ArrayList<>();

        // Only records flagged as updated are considered; the others are skipped without an error.
        List<SObject> records = recordSet.getRecords().stream().filter(sp -> sp.isUpdated()).map(sp -> {
            if (StringUtils.isBlank(sp.getId())) {
                sp.addError("Id cannot be blank to update");
                return null;
            }

            SobjectDetails sobject = recordSet.getSobject();
            SObject so = new SObject();
            so.setId(sp.getId());
            so.setType(sobject.getName());

            List<String> nulledFields = new ArrayList<>();
            // Only changed values are sent, and each one is checked against the object's field
            // list and its updateable flag.
            sp.getValues().values().stream().filter(f -> f.isUpdated()).forEach(fv -> {
                String fieldName = fv.getName();
                Object fieldValue = fv.getValue();
                SobjectField soField = sobject.getField(fieldName);
                if (soField == null) {
                    sp.addError("Invalid sfdc field [" + fieldName + "]");
                }
                else if (!soField.isUpdateable()) {
                    sp.addError(
                            "Invalid sfdc field [" + fieldName + "] is not updatable hence value cannot be updated");
                }
                else {
                    // Nulls are sent through fieldsToNull, because convertAndAddField returns
                    // without adding anything for a null value on an update.
                    if (null == fieldValue) {
                        nulledFields.add(fieldName);
                    }
                    else {
                        convertAndAddField(sp, sobject, soField, fieldValue, false, so);
                    }
                }
            });

            if (!nulledFields.isEmpty()) {
                so.setFieldsToNull(nulledFields.toArray(new String[nulledFields.size()]));
            }

            // Any error on the record drops it from the send, including one added by
            // convertAndAddField or one it already carried.
            if (sp.isErrored()) {
                return null;
            }
            else {
                recordsList.add(sp);
                return so;
            }

        }).filter(sobject -> !(null == sobject)).collect(Collectors.toList());

        try {
            if (!records.isEmpty()) {
                if (recordSet.getSobject().isInitializedViaToolingApi()) {
                    // Tooling conversion runs after validation and before batching. A reflection
                    // failure raises a SystemException that the catch below wraps.
                    List<com.sforce.soap.tooling.sobject.SObject> toolingSobjects = records.stream()
                            .map(o -> toToolingObject(recordSet.getSobject(), o))
                            .collect(Collectors.toList());
                    Lists.partition(toolingSobjects, 200)
                        .forEach(s -> resultProcessor.processToolingSaveResults(recordsList, toolingClient.updateRecords(s)));
                }
                else {
                    Lists.partition(records, 200)
                            .forEach(s -> resultProcessor.processSaveResults(recordsList, partnerClient.updateRecords(s)));
                }
            }

            return recordSet;
        }
        catch (Exception e) {
            throw ConnectionBase.toRuntimeException(e);
        }
    }

    /**
     * Creates an instance of the tooling class named after the object, for example "ApexClass"
     * becomes com.sforce.soap.tooling.sobject.ApexClass. It then copies over fieldsToNull, the Id,
     * and every child element through the setter named "set" plus the element's local name.
     */
    private com.sforce.soap.tooling.sobject.SObject toToolingObject(SobjectDetails sobject, SObject o) {
        String objClassName = "com.sforce.soap.tooling.sobject." + sobject.getName();
        com.sforce.soap.tooling.sobject.SObject toolingObject = (com.sforce.soap.tooling.sobject.SObject) Dtils
                .newInstance(objClassName);

        Class toolingClass = toolingObject.getClass();
        if (o.getFieldsToNull() != null && o.getFieldsToNull().length > 0) {
            toolingObject.setFieldsToNull(o.getFieldsToNull());
        }
        if (o.getId() != null) {
            toolingObject.setId(o.getId());
        }

        Iterator<XmlObject> iterator = o.getChildren();
        while (iterator.hasNext()) {
            XmlObject c = iterator.next();
            String name = c.getName().getLocalPart();
            Object value = c.getValue();

            // Id was already copied above through setId.
            if (name.equalsIgnoreCase("Id")) {
                continue;
            }

            try {
                Method method = findMethod(toolingClass, "set" + name);
                // A "type" element with no matching setter is skipped. Any other missing setter
                // leaves method null, so invoke throws and the catch reports it as a
                // SystemException naming the field and the tooling class.
                if (method == null && name.equalsIgnoreCase("type")) {
                    continue;
                }
                method.invoke(toolingObject, value);
            }
            catch (Exception e) {
                throw new SystemException(
                        "Exception while setting " + name + "=" + value + " in Tooling Object " + objClassName, e);
            }
        }

        return toolingObject;
    }

    /**
     * The first lookup for a class indexes all of its public methods by name. Overloads share one
     * entry, so only one Method is kept per name.
     */
    private Method findMethod(Class<?> toolingClass, String methodName) {
        String className = toolingClass.getCanonicalName();

        if (!methodCache.containsKey(className)) {
            Map<String, Method> methodMap = new StringMap();
            Method[] methods = toolingClass.getMethods();
            for (Method method : methods) {
                methodMap.put(method.getName(), method);
            }
            methodCache.put(className, methodMap);
        }

        return methodCache.get(className).get(methodName);
    }

    public SfdcRecordSet insertRecords(SfdcRecordSet recordSet, IProgressMonitor monitor) {
        monitor.subTask("Inserting " + recordSet.getRecords().size() + " records ");
        List<SfdcRecord> recordsList = new ArrayList<>();

        // Only records flagged as new are inserted. Other records in the set are left untouched.
        List<SObject> records = recordSet.getRecords().stream().filter(sp -> sp.isNew()).map(sp -> {
            SobjectDetails sobject = recordSet.getSobject();
            SObject so = new SObject();
            so.setType(sobject.getName());

            sp.getValues().values().stream().forEach(fv -> {
                String fieldName = fv.getName();
                // The Id field is never sent on insert, whatever its value.
                if (fieldName.equalsIgnoreCase("id")) {
                    return;
                }

                Object fieldValue = fv.getValue();
                SobjectField soField = sobject.getField(fieldName);
                if (soField == null) {
                    sp.addError("Invalid sfdc field [" + fieldName + "]");
                }
                else if (!soField.isCreateable()) {
                    sp.addError(
                            "Invalid sfdc field [" + fieldName + "] is not creatable hence value cannot be inserted");
                }
                else {
                    // isNew is true here, so a null value is added to the SObject as an explicit
                    // null field rather than being skipped.
                    convertAndAddField(sp, sobject, soField, fieldValue, true, so);
                }
            });

            if (sp.isErrored()) {
                return null;
            }
            else {
                recordsList.add(sp);
                return so;
            }

        }).filter(sobject -> !(null == sobject)).collect(Collectors.toList());

        try {
            if (!records.isEmpty()) {
                if (recordSet.getSobject().isInitializedViaToolingApi()) {
                    List<com.sforce.soap.tooling.sobject.SObject> toolingObjects = records.stream()
                            .map(o -> toToolingObject(recordSet.getSobject(), o))
                            .collect(Collectors.toList());
                    Lists.partition(toolingObjects, 200)
                            .forEach(s -> resultProcessor.processToolingSaveResults(recordsList, toolingClient.insertRecords(s)));
                }
                else {
                    Lists.partition(records, 200)
                            .forEach(s -> resultProcessor.processSaveResults(recordsList, partnerClient.insertRecords(s)));
                }
            }

            return recordSet;
        }
        catch (Exception e) {
            throw ConnectionBase.toRuntimeException(e);
        }
    }

    /**
     * Converts one raw value to the Java type matching the field's Salesforce type and adds it to
     * the SObject. The type checks run in order: text, boolean, datetime, date, double, integer,
     * then base64. Any other type passes the value through unchanged. A conversion failure does
     * not throw; it is recorded as an error on the record, which makes the caller drop that
     * record.
     */
    protected void convertAndAddField(SfdcRecord sp, SobjectDetails sobject, SobjectField soField, Object ov,
            boolean isNew, SObject so) {
        try {
            final String fieldName = soField.getName();
            final Object fieldVal;
            // On an update a null value is ignored here; updateRecords sends nulls through
            // fieldsToNull instead.
            if (ov == null && !isNew) {
                return;
            }
            else if (ov == null) {
                fieldVal = null;
            }
            else if (soField.isTypeTextBased()) {
                fieldVal = TypeUtils.toString(ov);
            }
            else if (soField.isTypeBoolean()) {
                fieldVal = TypeUtils.toBoolean(ov);
            }
            else if (soField.isTypeDatetime()) {
                // The value is parsed as a date-time first and then turned into a java.util.Date
                // for the SOAP binding.
                fieldVal = TypeUtils.toUtilDate(TypeUtils.toDateTime(ov));
            }
            else if (soField.isTypeDate()) {
                fieldVal = TypeUtils.toUtilDate(TypeUtils.toDate(ov));
            }
            else if (soField.isTypeDoubleBased()) {
                fieldVal = TypeUtils.toDouble(ov);
            }
            else if (soField.isTypeIntBased()) {
                fieldVal = TypeUtils.toInteger(ov);
            }
            else if (soField.isTypeBase64()) {
                // A FileContent value sends the bytes of the file at folder/name. Any other value
                // sends the UTF-8 bytes of its text, so "abc" becomes 3 bytes.
                if (ov instanceof FileContent) {
                    FileContent fileContent = (FileContent) ov;
                    fieldVal = Dtils.readFileAsBytes(new File(fileContent.getFolder(), fileContent.getName()));
                }
                else {
                    fieldVal = ov.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
            else {
                fieldVal = ov;
            }

            // ZonedDateTime and LocalDate values are sent as strings
            Object fieldVal2;
            // Values that are still ZonedDateTime or LocalDate after conversion are turned into
            // strings through TypeUtils.toString before being added.
            if (fieldVal instanceof ZonedDateTime || fieldVal instanceof LocalDate) {
                fieldVal2 = TypeUtils.toString(fieldVal);
            }
            else {
                fieldVal2 = fieldVal;
            }

            so.addField(fieldName, fieldVal2);
        }
        catch (Exception e) {
            // The message names the field and includes the exception text, for example a
            // number-parsing error.
            sp.addError("Value conversion error for field [" + soField.getName() + "] " + e.getMessage());
        }
    }

    /**
     * Creates custom metadata records from the new records in the set. Null values are always sent
     * as explicit nulls, since setNulls is true.
     */
    public SfdcRecordSet insertCustomMetadata(SfdcRecordSet recordSet, IProgressMonitor monitor) {
        monitor.subTask("Inserting " + recordSet.getRecords().size() + " records ");

        SobjectDetails sobject = recordSet.getSobject();
        List<SfdcRecord> recordsList = new ArrayList<>();
        CustomMetadata[] records = buildCustomMetadata(true, sobject, recordSet, true, recordsList);

        try {
            if (records.length > 0) {
                Lists.partition(Arrays.asList(records), 200)
                        .forEach(s -> resultProcessor.processMetadataSaveResults(recordsList,
                                metadataClient.createMetadata(s)));
            }

            return recordSet;
        }
        catch (Exception e) {
            throw ConnectionBase.toRuntimeException(e);
        }
    }

    /**
     * includeNulls decides whether changed fields whose value is null are sent as explicit nulls
     * or left without a value.
     */
    public SfdcRecordSet updateCustomMetadata(SfdcRecordSet recordSet, boolean includeNulls, IProgressMonitor monitor) {
        monitor.subTask("Updating " + recordSet.getRecords().size() + " records ");

        SobjectDetails sobject = recordSet.getSobject();

        List<SfdcRecord> recordsList = new ArrayList<>();
        CustomMetadata[] records = buildCustomMetadata(false, sobject, recordSet, includeNulls, recordsList);

        try {
            if (records.length > 0) {
                // The rename step runs only when at least one record was sent, and it runs after
                // all update batches.
                Lists.partition(Arrays.asList(records), 200)
                        .forEach(s -> resultProcessor.processMetadataSaveResults(recordsList,
                                metadataClient.updateMetadata(s)));

                // Change names in the records, if DeveloperName is updated

                syncCustomMetadataNames(recordSet, monitor);
            }

            return recordSet;
        }
        catch (Exception e) {
            throw ConnectionBase.toRuntimeException(e);
        }
    }

    /**
     * For each record in the set without an error whose stored metadata name differs, ignoring
     * case, from its DeveloperName value, this renames the metadata and then stores the new name
     * on the record. Example: object Rate__mdt with name "Old" and DeveloperName "New" renames
     * Rate__mdt.Old to Rate__mdt.New. A failed save result adds an error to the record. An
     * exception stops the remaining renames and is rethrown.
     */
    private void syncCustomMetadataNames(SfdcRecordSet recordSet, IProgressMonitor monitor) {
        recordSet.getRecords().stream().filter(sp -> !sp.isErrored())
                .filter(sp -> StringUtils.isNotBlank(sp.getCustomMetadataName())
                        && StringUtils.isNotBlank(sp.getString("DeveloperName"))
                        && !sp.getCustomMetadataName().equalsIgnoreCase(sp.getString("DeveloperName")))
                .forEach(sp -> {
                    try {

                        SaveResult result = metadataClient.renameMetadata("CustomMetadata",
                                recordSet.getSobject().getName() + "." + sp.getCustomMetadataName(),
                                recordSet.getSobject().getName() + "." + sp.getString("DeveloperName"));

                        if (result.isSuccess()) {
                            sp.setCustomMetadataName(sp.getString("DeveloperName"));
                        }
                        else {
                            sp.addError(resultProcessor.getErrorMessage(result));
                        }
                    }
                    catch (Exception e) {
                        throw ConnectionBase.toRuntimeException(e);
                    }
                });
    }

    /**
     * Builds one CustomMetadata per new or updated record, depending on isNew. A blank label or a
     * blank developer name adds an error and skips the record. The existing metadata name wins
     * over the DeveloperName field, so an update still targets the old full name and the rename
     * happens afterwards. Only changed fields that are not reserved become values.
     */
    private CustomMetadata[] buildCustomMetadata(boolean isNew, SobjectDetails sobject, SfdcRecordSet recordSet,
            boolean setNulls, List<SfdcRecord> recordsList) {
        return recordSet.getRecords().stream().filter(sp -> isNew ? sp.isNew() : sp.isUpdated()).map(sp -> {
            CustomMetadata cm = new CustomMetadata();
            final String labelVal = sp.getString("label");
            if (StringUtils.isBlank(labelVal)) {
                sp.addError("Field [Label] cannot be blank");
                return null;
            }

            final String developerNameFieldVal = Dtils.firstNotBlank(sp.getCustomMetadataName(),
                    sp.getString("DeveloperName"));
            if (StringUtils.isBlank(developerNameFieldVal)) {
                sp.addError("Field [DeveloperName] cannot be blank");
                return null;
            }

            cm.setLabel(labelVal);
            cm.setFullName(sobject.getName() + "." + developerNameFieldVal);

            cm.setValues(sp.getValues().values().stream().filter(fv -> fv.isUpdated() && !isReservedField(sobject, fv)).map(fv -> {
                final String fieldName = fv.getName();
                Object fieldVal = fv.getValue();

                CustomMetadataValue cmdValue = new CustomMetadataValue();
                cmdValue.setField(fieldName);
                // When setNulls is false, the value is simply left unset, but the field entry is
                // still included in the array.
                if (null == fieldVal) {
                    if (setNulls) {
                        cmdValue.setValue(null);
                    }
                }
                else {
                    SobjectField soField = sobject.getField(fieldName);
                    if (soField.isTypeBoolean()) {
                        cmdValue.setValue(TypeUtils.toBoolean(fieldVal));
                    }
                    else if (soField.isTypeDate() || soField.isTypeDatetime()) {
                        // Date and datetime fields are both sent as java.util.Date.
                        cmdValue.setValue(TypeUtils.toUtilDate(fieldVal));
                    }
                    else {
                        cmdValue.setValue(fieldVal);
                    }
                }

                return cmdValue;
            }).toArray(CustomMetadataValue[]::new));

            // Only records that passed both blank checks enter recordsList, keeping it in step
            // with the returned array.
            recordsList.add(sp);
            return cm;
        }).filter(record -> !(null == record)).toArray(CustomMetadata[]::new);
    }

    public SfdcRecordSet deleteCustomMetadata(SfdcRecordSet recordSet, IProgressMonitor monitor) {
        monitor.subTask("Deleting " + recordSet.getRecords().size() + " records ");
        List<SfdcRecord> recordsList = new ArrayList<>();

        try {
            // Every record in the set is deleted, whatever its new or updated flag, using the full
            // name Object.DeveloperName; the stored metadata name wins over the field value.
            List<String> ids = recordSet.getRecords().stream().map(sp -> {
                String fieldVal = Dtils.firstNotBlank(sp.getCustomMetadataName(),
                        sp.getString("DeveloperName"));
                if (StringUtils.isBlank(fieldVal)) {
                    sp.addError("Field [DeveloperName] cannot be blank");
                    return null;
                }
                recordsList.add(sp);
                return recordSet.getSobject().getName() + "." + fieldVal;
            }).filter(fn -> !(null == fn)).collect(Collectors.toList());

            if (!ids.isEmpty()) {
                // Deletes are sent as metadata type "CustomMetadata" in batches of 200 full names.
                Lists.partition(ids, 200).forEach(s -> resultProcessor
                        .processMetadataDeleteResults(recordsList, metadataClient.deleteMetadata("CustomMetadata", s)));
            }

            return recordSet;
        }
        catch (Exception e) {
            throw ConnectionBase.toRuntimeException(e);
        }
    }

    /**
     * Label and DeveloperName count as reserved only on custom metadata objects; on any other
     * object they are treated as ordinary fields.
     */
    private boolean isReservedField(SobjectDetails sobject, FieldValue fv) {
        if (sobject.isCustomMetadataObject()
                && reservedFieldNames.contains(fv.getName().toLowerCase())) {
            return true;
        }
        else {
            return false;
        }
    }
}
