package com.raldefen.realfire.internal.model;

/**
 * A relationship from an object to a child object, the counterpart of ParentField in lists.
 */
public class ChildRelationship {

	private String childObjectName;
	private String relationshipName;

	public ChildRelationship(String childObjectName, String relationshipName) {
		this.childObjectName = childObjectName;
		this.relationshipName = relationshipName;
	}

	/**
	 * Relationship "Contacts" to object "Contact" gives "Contacts (Contact)".
	 */
	public String getUIText() {
		return relationshipName == null || relationshipName.isEmpty() ? "(" + childObjectName + ")"
				: relationshipName + " (" + childObjectName + ")";
	}
}
