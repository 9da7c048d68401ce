/*
 * Holds one child relationship of an object description: the child object name, the relationship
 * and field names, delete rules, junction lists and a sort order. It also holds links to the
 * owning SobjectDetails, a cached child summary and a connection. Plain fields are filled through
 * setters, several of which return this for chaining, and the transient links are set after
 * construction. getChildObject resolves the child summary through the owning object's connection
 * on first use and caches it, so setObject or setChildObject must run before it.
 */
package com.raldefen.realfire.internal.connection.model.sobject;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.ui.editor.ConnectionProvider;

import java.util.ArrayList;
import java.util.List;

public class ChildField implements UILabelProvider, ConnectionProvider {

    private boolean cascadeDelete;

    /**
     * Both lists start empty rather than null, but their setters store whatever list is passed,
     * including null.
     */
    private List<String> junctionIdListNames = new ArrayList<>();

    private List<String> junctionReferenceTo = new ArrayList<>();
    private String childSObject;
    private boolean deprecatedAndHidden;
    private String field;
    private String label;
    private String relationshipName;
    private boolean restrictedDelete;
    private int sortOrder;

    /**
     * These runtime links are transient, so they stay out of the serialized form and must be set
     * again after deserialization.
     */
    private transient SobjectDetails object = null;
    private transient SobjectSummary childObject = null;
    private transient SalesforceConnection conn = null;

    public boolean isCascadeDelete() {
        return cascadeDelete;
    }

    public void setCascadeDelete(boolean cascadeDelete) {
        this.cascadeDelete = cascadeDelete;
    }

    public String getChildSObject() {
        return childSObject;
    }

    public void setChildSObject(String childSObject) {
        this.childSObject = childSObject;
    }

    public boolean isDeprecatedAndHidden() {
        return deprecatedAndHidden;
    }

    public void setDeprecatedAndHidden(boolean deprecatedAndHidden) {
        this.deprecatedAndHidden = deprecatedAndHidden;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public List<String> getJunctionIdListNames() {
        return junctionIdListNames;
    }

    public void setJunctionIdListNames(List<String> junctionIdListNames) {
        this.junctionIdListNames = junctionIdListNames;
    }

    public List<String> getJunctionReferenceTo() {
        return junctionReferenceTo;
    }

    public void setJunctionReferenceTo(List<String> junctionReferenceTo) {
        this.junctionReferenceTo = junctionReferenceTo;
    }

    public String getRelationshipName() {
        return relationshipName;
    }

    public void setRelationshipName(String relationshipName) {
        this.relationshipName = relationshipName;
    }

    public boolean isRestrictedDelete() {
        return restrictedDelete;
    }

    public void setRestrictedDelete(boolean restrictedDelete) {
        this.restrictedDelete = restrictedDelete;
    }

    @Override
    public String getUILabel() {
        // Shows the label, then the relationship name in parentheses. Without an explicit label,
        // getLabel falls back to the relationship name, so relationship Contacts with no label
        // renders as "Contacts (Contacts)".
        return Dtils.emptyIfNull(getLabel()) + " (" + Dtils.emptyIfNull(getRelationshipName()) + ")";
    }
    
    public String getLabel() {
        return Dtils.firstNotNull(label, relationshipName);
    }

    public ChildField setLabel(String label) {
        this.label = label;
        return this;
    }
    
    public SobjectSummary getChildObject() {
        // The summary is loaded once and cached, so a later change to childSObject does not
        // refresh it. Unless setChildObject already supplied a summary, object must be set before
        // this call.
        if (childObject == null) {
            childObject = object.getConnection().getSobjectSummary(childSObject);
        }
        
        return childObject;
    }

    public SobjectDetails getObject() {
        return object;
    }

    public ChildField setObject(SobjectDetails object) {
        this.object = object;
        return this;
    }

    public ChildField setChildObject(SobjectSummary childObject) {
        this.childObject = childObject;
        return this;
    }

    @Override
    public SalesforceConnection getConnection() {
        return conn;
    }

    public ChildField setConnection(SalesforceConnection conn) {
        this.conn = conn;
        
        return this;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public ChildField setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
        return this;
    }

    public boolean isCustom() {
        // Custom relationship names in Salesforce end with "__r", so "Account__r" gives true and
        // "Contacts" gives false. A null name counts as standard.
        if(relationshipName != null && relationshipName.endsWith("__r")) {
        	return true;
        } else {
        	return false;
        }
    }

}
