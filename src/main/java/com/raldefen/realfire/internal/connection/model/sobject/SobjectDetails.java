package com.raldefen.realfire.internal.connection.model.sobject;

import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectBase;
import com.raldefen.realfire.internal.model.ParentField;
import com.raldefen.realfire.ui.model.SobjectStats;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The describe of one sobject (REST /sobjects/{name}/describe): its flags, fields, child
 * relationships and record types, with the EntityDefinition flags copied from the summary. The
 * field index and the parent fields are derived on first use; clearCache drops them.
 */
@Accessors(chain = true)
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class SobjectDetails extends SobjectBase {

	private boolean activateable;
	private boolean compactLayoutable;
	private boolean createable;
	@Getter(AccessLevel.NONE)
	private boolean custom;
	private boolean customSetting;
	private boolean deletable;
	private boolean deprecatedAndHidden;
	private boolean feedEnabled;
	private boolean hasSubtypes;
	@Getter(AccessLevel.NONE)
	@Setter(AccessLevel.NONE)
	private boolean isSubtype;
	private String labelPlural;
	private boolean layoutable;
	private boolean listviewable;
	private boolean lookupLayoutable;
	private boolean mergeable;
	private boolean mruEnabled;
	private boolean queryable;
	private boolean replicateable;
	private boolean retrieveable;
	private boolean searchLayoutable;
	private boolean searchable;
	private boolean triggerable;
	private boolean undeletable;
	private boolean updateable;
	private List<SobjectField> fields = new ArrayList<>();
	private List<ChildField> childRelationships = new ArrayList<>();
	private List<RecordTypeInfo> recordTypeInfos = new ArrayList<>();

	private String description;
	private boolean autoActivityCaptureEnabled;
	private boolean everCreatable;
	private boolean everDeletable;
	private boolean everUpdatable;
	private boolean workflowEnabled;
	private boolean customizable;
	private boolean processEnabled;
	private String masterLabel;
	private String internalSharingModel;
	private String externalSharingModel;

	private ZonedDateTime retrievedDatetime;
	private ZonedDateTime lastRefereshDatetime;

	@Getter(onMethod_ = @JsonIgnore)
	private transient SobjectStats stats;
	@Getter(AccessLevel.NONE)
	@Setter(AccessLevel.NONE)
	private transient Map<String, SobjectField> fieldMap;
	@Getter(AccessLevel.NONE)
	@Setter(AccessLevel.NONE)
	private transient List<ParentField> parentFields;

	public boolean isIsSubtype() {
		return isSubtype;
	}

	public SobjectDetails setIsSubtype(boolean isSubtype) {
		this.isSubtype = isSubtype;
		return this;
	}

	/**
	 * The connection is handed on to every field.
	 */
	@Override
	public SobjectDetails setConnection(SalesforceConnection connection) {
		super.setConnection(connection);
		setConnectionId(connection == null ? null : connection.getId());
		fields.forEach(f -> f.setConnection(connection));
		return this;
	}

	public void clearCache() {
		fieldMap = null;
		parentFields = null;
	}

	/**
	 * Field by API name, ignoring case; null when the object has no such field.
	 */
	public SobjectField getField(String name) {
		Map<String, SobjectField> map = fieldMap;
		if (map == null) {
			map = new HashMap<>();
			for (SobjectField f : fields) {
				map.put(f.getName().toLowerCase(), f);
			}
			fieldMap = map;
		}
		return name == null ? null : map.get(name.trim().toLowerCase());
	}

	public boolean isValidField(String name) {
		return getField(name) != null;
	}

	public List<SobjectField> getFields(Predicate<SobjectField> filter) {
		return fields.stream().filter(filter).collect(Collectors.toList());
	}

	/**
	 * The fields a load of that type can write: createable ones for inserts, updateable ones for
	 * updates, either for upserts, only Id for deletes, undeletes and purges, all for exports.
	 */
	public List<SobjectField> getFields(DataloadType type) {
		if (type.isInsert()) {
			return getFields(SobjectField::isCreateable);
		} else if (type.isUpdate() || type.isDmlUpdate()) {
			return getFields(f -> f.isId() || f.isUpdateable());
		} else if (type.isUpsert()) {
			return getFields(f -> f.isId() || f.isCreateable() || f.isUpdateable());
		} else if (type.isImportType()) {
			return getFields(SobjectField::isId);
		}
		return fields;
	}

	@JsonIgnore
	public List<SobjectField> getCreatableFields() {
		return getFields(SobjectField::isCreateable);
	}

	/**
	 * Fields an upsert can match records on: Id and external ids.
	 */
	@JsonIgnore
	public List<SobjectField> getUpsertFields() {
		return getFields(f -> f.isId() || f.isExternalId());
	}

	/**
	 * Reference fields pointing back to this object, e.g. Account.ParentId.
	 */
	public List<SobjectField> getSelfRefFields(boolean excludeSystemFields) {
		return getFields(f -> f.isTypeReference() && f.getReferenceTo().stream().anyMatch(r -> r.equalsIgnoreCase(getName()))
				&& !(excludeSystemFields && f.isSystemField()));
	}

	public boolean hasNameField() {
		return isValidField("Name");
	}

	/**
	 * One entry per reference field with a relationship name and per object it points to.
	 */
	@JsonIgnore
	public List<ParentField> getParentFields() {
		if (parentFields == null) {
			List<ParentField> list = new ArrayList<>();
			for (SobjectField f : fields) {
				if (!f.isTypeReference() || f.getRelationshipName() == null) {
					continue;
				}
				boolean master = f.isCascadeDelete() && f.getRelationshipOrder() != null;
				for (String target : f.getReferenceTo()) {
					ParentField pf = new ParentField(target, master ? "master-detail" : "lookup", f.getRelationshipName(),
							master ? String.valueOf(f.getRelationshipOrder()) : null);
					pf.setParentObjectName(target).setLabel(f.getLabel()).setFieldName(f.getName()).setConnection(getConnection());
					pf.setObject(this);
					list.add(pf);
				}
			}
			parentFields = list;
		}
		return parentFields;
	}

	public ParentField getParentField(String relationshipName) {
		return getParentFields().stream().filter(p -> p.getRelationshipName().equalsIgnoreCase(relationshipName)).findFirst().orElse(null);
	}

	public ChildField getChildField(String relationshipName) {
		return childRelationships.stream().filter(c -> c.getRelationshipName() != null && c.getRelationshipName().equalsIgnoreCase(relationshipName))
				.findFirst().orElse(null);
	}

	public boolean isChildField(String relationshipName) {
		return getChildField(relationshipName) != null;
	}

	public SobjectDetails addChildField(ChildField childField) {
		childRelationships.add(childField.setObject(this));
		return this;
	}

	public SobjectDetails addRecordTypeInfo(RecordTypeInfo recordType) {
		recordTypeInfos.add(recordType);
		return this;
	}

	public RecordTypeInfo getRecordTypeByLabel(String label) {
		return recordTypeInfos.stream().filter(r -> r.getLabel() != null && r.getLabel().equalsIgnoreCase(label)).findFirst().orElse(null);
	}

	/**
	 * C, R, U and D for createable, queryable, updateable and deletable.
	 */
	@JsonIgnore
	public String getCrud() {
		return (createable ? "C" : "") + (queryable ? "R" : "") + (updateable ? "U" : "") + (deletable ? "D" : "");
	}

	/**
	 * The record count last read for this object on its connection, -1 when not known.
	 */
	@JsonIgnore
	public long getRecordCount() {
		return getConnection() == null ? -1 : getConnection().getRecordCount(getName());
	}

	/**
	 * E.g. "Account (Account), key prefix 001, 62 fields (5 custom), 2 record types".
	 */
	@JsonIgnore
	public String getSummary() {
		long customFields = fields.stream().filter(SobjectField::isCustom).count();
		return getUILabel() + (getKeyPrefix() == null ? "" : ", key prefix " + getKeyPrefix()) + ", " + fields.size() + " fields ("
				+ customFields + " custom), " + recordTypeInfos.size() + " record types";
	}
}
