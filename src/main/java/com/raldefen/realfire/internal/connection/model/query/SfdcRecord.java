/*
 * Holds one Salesforce record in memory as a map of field names to FieldValue objects, together
 * with its edit state, errors and search-highlight state. A FieldValue may hold another SfdcRecord
 * for a related record, so dotted names such as "Owner.Name" are resolved by walking nested
 * records; getFieldValue sends them to getParentValue. Changes are tracked per field: setField
 * replaces a field's FieldValue, while updateField and setNewValue record a new value on it, and
 * clearChanges and saved reset that state. Identity is the per-instance internalId, so two records
 * are equal only when they are the same instance.
 */
package com.raldefen.realfire.internal.connection.model.query;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.CrudStatusProvider;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.TextFilter;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.swt.graphics.Color;

public class SfdcRecord implements JsonSerializable, CrudStatusProvider{
	/**
	 * A fresh UUID per instance and the only input to equals and hashCode; copy() gets a new one.
	 */
	private String internalId = Utils.newUuid();
	private SobjectDetails sobject = null;
	private String url = null;
	private int rowIndex = 0;
	private String id = null;
	private SalesforceConnection connection;
	/**
	 * Accessors below look up keys such as "createdbyid" and "lastModifiedby.name", so they rely
	 * on this map ignoring case.
	 */
	private Map<String, FieldValue> values = Dtils.newMapIgnoreCase();
	private boolean deleted;
	private boolean newRecord;
	private String customMetadataName;
	private List<String> errors = new ArrayList<>();
	private boolean highlighted = false;
	private SfdcRecord parentRecord;
	
	private Object data;
	
	private boolean processing;
	
	public String getUrl() {
		return this.url;
	}

	public SfdcRecord setUrl(String url) {
		this.url = url;
		return this;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public SfdcRecord setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
		return this;
	}
	
	public String getId() {
		return id;
	}

	public SfdcRecord setId(String id) {
		this.id = id;
		return this;
	}
	
	public SalesforceConnection getConnection() {
		return connection;
	}

	public SfdcRecord setConnection(SalesforceConnection connection) {
		this.connection = connection;
		return this;
	}

	public Map<String, FieldValue> getValues() {
		return values;
	}

	public SfdcRecord setValues(Map<String, FieldValue> data) {
		this.values = data;
		return this;
	}
	
	public SobjectDetails getSobject() {
		return sobject;
	}

	public SfdcRecord setSobject(SobjectDetails object) {
		this.sobject = object;
		return this;
	}
	
	public SfdcRecord setField(String field, Object value) {
		
		// An index greater than 0 means a leading dot is not read as a path. For example,
		// setField("Owner.Name", "Ann") finds no Owner value, stores a new empty SfdcRecord under
		// Owner, then sets Name on it. An intermediate value that is not an SfdcRecord makes the
		// cast throw ClassCastException.
		if(field.indexOf(".") > 0) {
			SfdcRecord parent = this;
			List<String> parts = Arrays.asList(field.split("\\."));
			String lastPart = parts.get(parts.size() -1);
			for(int i =0;i<parts.size()-1;i++) {
				SfdcRecord p = (SfdcRecord) parent.getValue(parts.get(i));
				if(p == null) {
					p = new SfdcRecord();
					parent.setField(parts.get(i), p);
				}
				parent = p;
			}
			parent.setField(lastPart, value);
			return this;
		}
		
		// A new FieldValue replaces the old one, so any change tracking on this field is dropped.
		values.put(field, new FieldValue(field, value));
		return this;
	}
	
	public SfdcRecord updateField(String field, Object value) {
		if(field.indexOf(".") > 0) {
			// For a dotted name, this first creates the path and resets the field to its current
			// value, then records the new value against that baseline.
			setField(field, getValue(field));
			getFieldValue(field).updateValue(value);
			return this;
		}
		// The current value becomes the baseline that the new value is compared against.
		values.put(field, new FieldValue(field, getValue(field)).updateValue(value));
		return this;
	}
	
	private FieldValue getFieldValue(String field) {
		if(field.contains(".")) {
			return getParentFieldValue(field);
		}
		return getValues().get(field);
	}
	
	/**
	 * Used to get field value. If field is like Parent.Name
	 * then it tries to get the value from Parent record. 
	 */
	public Object getValue(String field) {
		if(field.contains(".")) {
			return getParentValueOrNull(field);
		}
		FieldValue fieldValue = getFieldValue(field);
		if(fieldValue == null) {
			return null;
		}
		return fieldValue.getValue();
	}
	
	public Object getParentValueOrNull(String field) {
		FieldValue parentValue = getParentValue(field);
		if( parentValue == null) {
			return null;
		}
		return parentValue.getValue();
	}

	public FieldValue getParentFieldValue(String field) {
		return getParentValue(field);
	}

	public String getParentValueString(String field) {
		FieldValue parentValue = getParentValue(field);
		if( parentValue == null) {
			return null;
		}
		return parentValue.getValueAsString();
	}
	
	/**
	 * Walks the parts while each value is an SfdcRecord. If an inner lookup returns null, the next
	 * check stops with null. If a value is not a record, such as Owner holding a String for
	 * "Owner.Name", the walk stops and returns that FieldValue itself.
	 */
	public FieldValue getParentValue(String field) {
		String[] parts = field.split("\\.");
		FieldValue val = getFieldValue(parts[0]);
		if(val == null) {
			return null;
		}
		for(int i=1;i<parts.length;i++) {
			if(!(val != null && val.getValue() instanceof SfdcRecord)) {
				break;
			}
			val = ((SfdcRecord)val.getValue()).getFieldValue(parts[i]);
		}
		return val;
	}


	public boolean hasId() {
		return Dtils.isNotBlank(id);
	}

	public void setDeleted(boolean delete) {
		this.deleted = delete;
	}
	
	@Override
	public boolean isDeleted() {
		return deleted;
	}

	@Override
	public boolean isUpdated(String field) {
		FieldValue fieldValue = getFieldValue(field);
		if(fieldValue == null) {
			return false;
		}
		return fieldValue.isUpdated();
	}
	
	public Object getOldValue(String field) {
		FieldValue fieldValue = getFieldValue(field);
		if(fieldValue == null) {
			return null;
		}
		return fieldValue.getOldValue();
	}
	
	/**
	 * For a related record, its own highlighted flag is returned; any exception is printed and
	 * treated as not highlighted.
	 */
	public boolean isHighlighted(String field) {
		try {
			FieldValue fieldValue  
				= field.contains(".") 
						? getParentValue(field) : getFieldValue(field);
			if(fieldValue == null) {
				return false;
			}
			if(fieldValue.getValue() instanceof SfdcRecord) {
				return ((SfdcRecord)fieldValue.getValue()).isHighlighted();
			}
			return fieldValue.isHighlight();
		}catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean isNull(String field) {
		FieldValue fieldValue = getFieldValue(field);
		if(fieldValue== null) {
			return true;
		}
		if(fieldValue.getValue() == null) {
			return true;
		}
		return false;
	}
	
	/**
	 * An existing field records the change. A missing dotted field first has its path created with
	 * a null value. A missing plain field gets a new FieldValue holding only the update.
	 */
	public void setNewValue(String field, Object newValue) {
		FieldValue fieldValue = getFieldValue(field);
		if(fieldValue != null) {
			fieldValue.updateValue(newValue);
		}else if(field.indexOf(".") > 0) {
			setField(field, null);
			getFieldValue(field).updateValue(newValue);
		}else {
			FieldValue fv = new FieldValue().setName(field);
			fv.updateValue(newValue);
			values.put(field, fv);
		}
	}
	
	/**
	 * Resets the deleted flag, every field's changes and the errors; the new flag is kept.
	 */
	public void clearChanges() {
		this.deleted = false;
		for(FieldValue value : values.values()) {
			value.clearChanges();
		}
		errors.clear();
	}
	
	public boolean isUpdated() {
		// New and deleted records never count as updated, even when fields have changed.
		if(isDeleted() || isNew()) {
			return false;
		}
		return getValues().values()
				.stream().filter(value -> value.isUpdated())
				.findAny().isPresent();
	}

	/**
	 * Marks every field as saved, clears the errors and makes a new record no longer new; the
	 * deleted flag stays as it is.
	 */
	public void saved() {
		getValues().values().forEach(FieldValue::saved);
		clearErrors();
		newRecord = false;
	}

	@Override
	public boolean isErrored() {
		return !errors.isEmpty();
	}

	/**
	 * Only the connection, the sobject and a copy of each FieldValue are carried over; id, url,
	 * row index, flags and errors are not. The copy also gets its own internalId, so it is not
	 * equal to the original.
	 */
	public SfdcRecord copy() {
		SfdcRecord r = new SfdcRecord().setConnection(this.connection).setSobject(this.sobject);
		Map<String, FieldValue> map = Dtils.newMapIgnoreCase();
		this.values.forEach((k,v) -> map.put(k, v.copy()));
		r.setValues(map);
		return r;
	}
	
	@Override
	public boolean isNew() {
		return newRecord;
	}
	public SfdcRecord setNew(boolean newRecord) {
		this.newRecord = newRecord;
		return this;
	}
	public String getInternalId() {
		return internalId;
	}

	/**
	 * Each typed getter converts the string form from getString with TypeUtils.
	 */
	public Integer getInteger(String field) {
		return TypeUtils.toInteger(getString(field));
	}
	
	public Integer getIntegerOrZero(String field) {
		Integer val = TypeUtils.toInteger(getString(field));
		return val == null ? 0 : val;
	}

	public Double getDouble(String field) {
		return TypeUtils.toDouble(getString(field));
	}

	public Boolean getBoolean(String field) {
		return TypeUtils.toBoolean(getString(field));
	}

	public LocalDate getDate(String field) {
		return TypeUtils.toDate(getString(field));
	}

	public ZonedDateTime getDatetime(String field) {
		return TypeUtils.toDateTime(getString(field));
	}

	public String getString(String field) {
		FieldValue fieldValue 
			= field.contains(".") ? getParentValue(field) : getFieldValue(field);
		if(fieldValue == null || fieldValue.getValue() == null) {
			return null;
		}
		// A related-record value gives that record's toString text.
		return String.valueOf(fieldValue.getValue());
	}
	
	public String getCustomMetadataName() {
		return customMetadataName;
	}

	public SfdcRecord setCustomMetadataName(String customMetadataName) {
		this.customMetadataName = customMetadataName;
		return this;
	}
	
	@Override
	public List<String> getErrors() {
		return errors;
	}

	public SfdcRecord setErrors(List<String> errors) {
		this.errors = errors;
		return this;
	}

	public SfdcRecord addError(String message) {
		// The same message is added only once.
		if(!errors.contains(message)) {
			errors.add(message);
		}
		return this;
	}

	public SfdcRecord clearErrors() {
		this.errors.clear();
		return this;
	}

	public String getName() {
		return getString("Name");
	}

	public String getNamespacePrefix() {
		return getString("NamespacePrefix");
	}

	public String getNamespace() {
		return getNamespacePrefix();
	}

	public String getDeveloperName() {
		return getString("DeveloperName");
	}
	
	
	public String getDescription() {
		return getString("Description");
	}

	public String getCreatedById() {
		return getString("createdbyid");
	}

	public String getCreatedByName() {
		return getString("createdby.name");
	}

	public String getOwnerId() {
		return getString("OwnerId");
	}

	public String getOwnerName() {
		return getString("Owner.Name");
	}

	public ZonedDateTime getCreatedDate() {
		return getDatetime("createddate");
	}

	public String getModifiedById() {
		return getString("lastModifiedbyid");
	}

	public String getModifiedByName() {
		return getString("lastModifiedby.name");
	}

	public ZonedDateTime getModifiedDate() {
		return getDatetime("lastModifieddate");
	}
	
	public void clearHighlights() {
		for(String field : getValues().keySet()) {
			FieldValue fieldValue = getFieldValue(field);
			if(fieldValue != null) {
				fieldValue.setHighlight(false);
			}
		}
	}
	
	/**
	 * Every searchable column is tested and, through collect, none is skipped after a match, so
	 * each field's highlight flag is set. Related records are checked with the same columns and
	 * set their own flag. The result is true when at least one column matched.
	 */
	public boolean highlightIfMatches(TextFilter searcher, List<SoqlField> searchableCols) {
		highlighted = !searchableCols.parallelStream().filter(fld -> {

			FieldValue fieldValue  = getFieldValue(fld.getName());
			boolean matched = false;
			// Related records are searched recursively
			if(fieldValue != null) {
				if(fieldValue.getValue() instanceof SfdcRecord) {
					matched = ((SfdcRecord)fieldValue.getValue()).highlightIfMatches(searcher, searchableCols)
							 || matched;
				}else {
					matched = fieldValue.highlightIfMatches(searcher)
							 || matched;
				}
			}
			return matched;
		}).collect(Collectors.toList()).isEmpty();
		return highlighted;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public SfdcRecord setHighlighted(boolean filterMatched) {
		highlighted = filterMatched;
		return this;
	}
	
	public boolean isFrozen() {
		return Boolean.TRUE.equals(getBoolean("IsFrozen"));
	}

	public boolean isPasswordLocked() {
		return Boolean.TRUE.equals(getBoolean("IsPasswordLocked"));
	}

	public SfdcRecord getParentRecord() {
		return parentRecord;
	}

	public SfdcRecord setParentRecord(SfdcRecord parentRecord) {
		this.parentRecord = parentRecord;
		return this;
	}

	public Object getData() {
		return data;
	}

	public SfdcRecord setData(Object data) {
		this.data = data;
		return this;
	}
	
	public Color getUpdatedBgColor(String field) {
		// The warning color is returned only for an updated field; null leaves the default.
		return isUpdated(field) ? UIResources.getColorWarning() : null;
	}

	public Color getDeletedColor() {
		return deleted ? UIResources.getColorErrorLight() : null;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((internalId == null) ? 0 : internalId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SfdcRecord other = (SfdcRecord) obj;
		if (internalId == null) {
			if (other.internalId != null)
				return false;
		} else if (!internalId.equals(other.internalId))
			return false;
		return true;
	}

	public String getParentId() {
		return getString("ParentId");
	}

	public boolean isProcessing() {
		return processing;
	}

	public SfdcRecord setProcessing(boolean processing) {
		this.processing = processing;
		return this;
	}

	public String getLabel() {
		return getString("Label");
	}

	public void clearChanges(String field) {
		FieldValue fieldValue = getFieldValue(field);
		if(fieldValue != null) {
			fieldValue.clearChanges();
		}
	}

	@Override
	public String toString() {
		return "Record [sobject=" + (sobject == null ? null : sobject.getName()) + ", values=" + values + "]";
	}

	/**
	 * Copies top-level keys only; a related SfdcRecord value is set as the object itself, not
	 * flattened.
	 */
	public com.raldefen.common.core.model.Record toRecord() {
		com.raldefen.common.core.model.Record record = new com.raldefen.common.core.model.Record();
		this.getValues().keySet().forEach(k -> {
			record.set(k, this.getValue(k));
		});
		return record;
	}
}
