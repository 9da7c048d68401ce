/*
 * Builds column definitions and per-row values for tabular views of sobjects and their fields.
 * Column lists are read lazily from object-columns.csv and field-columns.csv on the classpath,
 * turned into string-typed Field objects and cached as unmodifiable lists. getObjectProps and
 * getFieldProps walk those columns and read each value by property name through bean property
 * descriptors cached on first use. They substitute a few computed columns and convert label
 * providers and timestamps into display strings. The single shared instance holds all of these
 * caches.
 */
package com.raldefen.realfire.internal.connection.model;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.FieldType;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.common.csv.CsvUtils;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.model.SobjectStats;

import java.beans.PropertyDescriptor;
import java.io.InputStream;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class SchemaMetadataService {

    public static SchemaMetadataService instance = new SchemaMetadataService();

    private List<Field> objectColumns;
    private List<Field> fieldColumns;
    private Map<String, PropertyDescriptor> objectPdMap;
    private Map<String, PropertyDescriptor> fieldPdMap;

    private SchemaMetadataService() {
        // do nothing
    }

    public List<Field> getObjectColumns() {
        // Built on the first call and kept for the life of the instance; the unmodifiable wrapper
        // stops callers from changing the shared list.
        if (objectColumns == null) {
            objectColumns = Collections.unmodifiableList(initObjectColumns());
        }

        return objectColumns;
    }

    public List<Field> getFieldColumns() {
        if (fieldColumns == null) {
            fieldColumns = Collections.unmodifiableList(initFieldColumns());
        }

        return fieldColumns;
    }

    private List<Field> initFieldColumns() {
        // Records are converted in file order, so column order follows the CSV.
        return CsvUtils.readStream(getInputStream("field-columns.csv")).getRecords().stream().map(item -> createSchemaMetadataItem(item)).filter(Objects::nonNull).collect(Collectors.toList());
    }

    private List<Field> initObjectColumns() {
        return CsvUtils.readStream(getInputStream("object-columns.csv")).getRecords().stream().map(item -> createSchemaMetadataItem(item)).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Reads the label, name and length columns of one CSV record. Length becomes the display
     * width, and every column is typed as a string whatever the underlying value.
     */
    private Field createSchemaMetadataItem(Record item) {
        Field fldMeta = new Field();
        fldMeta.setLabel(item.getString("label"));
        fldMeta.setName(item.getString("name"));
        fldMeta.setWidth(item.getInt("length"));
        fldMeta.setType(FieldType.string);
        return fldMeta;
    }

    private InputStream getInputStream(String fileName) {
        // Resolved through the context class loader as a root resource name; the class loader
        // yields null when the file is not found.
        return Thread.currentThread().getContextClassLoader().getResourceAsStream(fileName);
    }

    public Map<Field, Object> getFieldProps(SobjectField fld) {
        fld.getTypeExtended();
        // The descriptor map is built from the first field passed in and reused for every later
        // call, so later arguments are read with that first object's descriptors.
        if (fieldPdMap == null) {
            fieldPdMap = Utils.getPropertyMap(fld);
        }

        Map<Field, Object> map = new HashMap<>();

        getFieldColumns().forEach(col -> {
            // Every column is first read as a bean property of the same name. The id and
            // picklistValues columns are then overridden, and picklistValues shows a count rather
            // than the values.
            Object value = Utils.readProperty(fld, fieldPdMap, col.getName());

            if (col.getName().equalsIgnoreCase("id")) {
                value = fld.getId();
            }

            if (col.getName().equalsIgnoreCase("picklistValues")) {
                value = fld.getPicklistValueCount();
            }

            // Label providers become their UI label and timestamps become text from
            // Utils.formatDatetimePreference; anything else is stored as read.
            if (value instanceof UILabelProvider) {
                value = ((UILabelProvider) value).getUILabel();
            }

            if (value instanceof ZonedDateTime) {
                value = Utils.formatDatetimePreference((ZonedDateTime) value);
            }

            // Keys are the cached column Field objects. A HashMap keeps no order, so the row
            // layout must come from getFieldColumns.
            map.put(col, value);
        });

        return map;
    }

    public Map<Field, Object> getObjectProps(SobjectSummary summary, SobjectDetails sobj) {
        if (objectPdMap == null) {
            // Like fieldPdMap, this map is built from the first sobj seen and reused afterwards.
            objectPdMap = Utils.getPropertyMap(sobj);
        }

        Map<Field, Object> map = new HashMap<>();

        SobjectStats stats = sobj.getStats();

        getObjectColumns().forEach(fld -> {
            Object value = null;
            // Relationship, field and record-type counts come from the precomputed SobjectStats
            // instead of sobj's properties, so stats must be non-null whenever one of these
            // columns is reached.
            if (fld.getName().equals("parentFields")) {
                value = stats.getParentRels();
            } else if (fld.getName().equals("childFields")) {
                value = stats.getChildRels();
            } else if (fld.getName().equals("totalFields")) {
                value = stats.getTotalFields();
            } else if (fld.getName().equals("standardFields")) {
                value = stats.getStandardFields();
            } else if (fld.getName().equals("customFields")) {
                value = stats.getCustomFields();
            } else if (fld.getName().equals("recordTypes")) {
                value = stats.getRecordTypes();
            } else if (fld.getName().equals("recordCount")) {
                // A record count of -1 is shown as empty: -1 gives null, while 0 gives 0.
                value = summary.getRecordCount() == -1 ? null : summary.getRecordCount();
            } else {
                value = Utils.readProperty(sobj, objectPdMap, fld.getName());
            }

            if (value instanceof UILabelProvider) {
                value = ((UILabelProvider) value).getUILabel();
            }

            if (value instanceof ZonedDateTime) {
                value = Utils.formatDatetimePreference((ZonedDateTime) value);
            }

            map.put(fld, value);
        });

        return map;
    }

}
