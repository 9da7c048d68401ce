/*
 * Holds one row of the open-resource list: the connection, the resource type, its name, an
 * optional label and the text shown for it. The shown text is built once in the constructor.
 * Equality ignores labels and compares connection ids, names and types.
 */
package com.raldefen.realfire.internal.openresource;

import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

public class ResourceItem implements UILabelProvider {
	
	public SalesforceConnection connection;
	public String name, label, uiLabel;
	public OpenResourceType type;
	public int sortOrder;

	public ResourceItem(SalesforceConnection con, OpenResourceType type, String name, String label) {
		super();
		this.connection = con;
		this.type = type;
		this.name = name;
		this.label = label;

		// Example: name "Account__c" with label "Account" gives "Account (Account__c)". A null
		// label, or one equal to the name ignoring case, gives just the name. name must not be
		// null, and later changes to the public fields do not update uiLabel.
		uiLabel = !name.equalsIgnoreCase(label) && label != null ?  label + " (" + name +")" : name;
	}

	
	@Override
	public String getUILabel() {
		return this.uiLabel;
	}

	@Override
	public String toString() {
		return "ResourceItem [conn=" + connection + ", name=" + name + ", label=" + label + ", uiLabel=" + uiLabel
				+ ", type=" + type + ", sortOrder=" + sortOrder + "]";
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((connection == null) ? 0 : connection.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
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
		ResourceItem other = (ResourceItem) obj;
		if (connection == null) {
			if (other.connection != null)
				return false;
		} else if (other.connection == null || !connection.getId().equals(other.connection.getId()))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (type != other.type)
			return false;
		return true;
	}
}
