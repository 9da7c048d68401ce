/*
 * Describes a relationship from an object to its parent object, with the object, parent and
 * relationship names, the relationship type, the master-detail level, a label and a field name,
 * plus text for display in the UI. The connection, parent summary and object details are transient
 * fields, so Java serialization skips them. The parent object summary is looked up through the
 * connection of the attached object details on first use and cached.
 */
package com.raldefen.realfire.internal.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.fasterxml.jackson.annotation.JsonIgnore;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.ui.progress.PendingUpdateAdapter;

public class ParentField implements UILabelProvider {

	private String parentObjectName = null;
	private String objectName = null;
	private String relationshipType = null;
	private String relationshipName = null;
	private String masterDetailLevel = null;
	private String label;
	private String fieldName;
	
	private PendingUpdateAdapter loader = new PendingUpdateAdapter();

	private transient SalesforceConnection connection;
	private transient SobjectSummary parentObject = null;

	private transient SobjectDetails object = null;

	public ParentField() {
	}

	/**
	 * Leaves parentObjectName, label, fieldName and connection unset; the fluent setters fill
	 * them.
	 */
	public ParentField(String objectName, String relationshipType, String relationshipName, String masterDetailLevel) {
		this.objectName = objectName;
		this.relationshipType = relationshipType;
		this.relationshipName = relationshipName;
		this.masterDetailLevel = masterDetailLevel;
	}

	@JsonIgnore
	public boolean isDetailsBeingRetrived() {
		return false;
	}

	@JsonIgnore
	public PendingUpdateAdapter getLoader() {
		return loader;
	}

	/**
	 * Requires setObject to have been called with details that have a connection, and uses
	 * parentObjectName for the lookup. A non-null result is cached, while a null result is looked
	 * up again on the next call.
	 */
	@JsonIgnore
	public SobjectSummary getParentObject() {
        if (parentObject == null) {
            parentObject = object.getConnection().getSobjectSummary(parentObjectName);
        }
		return parentObject;
	}

	public SobjectDetails getObject() {
		return object;
	}

	public void setObject(SobjectDetails object) {
		this.object = object;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getRelationshipType() {
		return relationshipType;
	}

	public void setRelationshipType(String relationshipType) {
		this.relationshipType = relationshipType;
	}

	public String getRelationshipName() {
		return relationshipName;
	}

	public void setRelationshipName(String relationshipName) {
		this.relationshipName = relationshipName;
	}

	public String getMasterDetailLevel() {
		return masterDetailLevel;
	}

	public void setMasterDetailLevel(String masterDetailLevel) {
		this.masterDetailLevel = masterDetailLevel;
	}
	
	

	@JsonIgnore
	public boolean isDetailsAvailable() {
		getObject();
		return false;
	}

	/**
	 * Relationship Account__r on object Account__c gives Account__r (Account__c); an empty
	 * relationship name gives (Account__c).
	 */
	public String getUIText() {
		return StringUtils.isNotEmpty(getRelationshipName())
				? getRelationshipName() + " (" + getObjectName() + ")"
				: "(" + getObjectName() + ")";
	}


    public String getParentObjectName() {
        return parentObjectName;
    }

    public ParentField setParentObjectName(String parentObjectName) {
        this.parentObjectName = parentObjectName;
        return this;
    }

    @Override
    public String getUILabel() {
        // Null parts print as empty text, so label Parent with no relationship name on Contact
        // gives Parent ( - Contact).
        return Dtils.emptyIfNull(getLabel()) + " (" + Dtils.emptyIfNull(getRelationshipName()) + " - " + getObjectName() + ")";
    }

	public String getLabel() {
		return label;
	}

	public ParentField setLabel(String label) {
		this.label = label;
		return this;
	}

	public SalesforceConnection getConnection() {
		return connection;
	}

	public ParentField setConnection(SalesforceConnection connection) {
		this.connection = connection;
		return this;
	}

	/**
	 * relationshipName must be non-null; Owner__r counts as custom and Account does not.
	 */
	public boolean isCustom() {
		return relationshipName.endsWith("__r");
	}

	public String getFieldName() {
		return fieldName;
	}

	public ParentField setFieldName(String fieldName) {
		this.fieldName = fieldName;
		return this;
	}

	
}
