// Stand-in for the Salesforce tooling SOAP API's ChildRelationship, written from its callers.
package com.sforce.soap.tooling;

import com.sforce.ws.bind.XmlObject;

public class ChildRelationship extends Result {

	ChildRelationship(XmlObject xml) {
		super(xml);
	}

	public String getChildSObject() {
		return text("childSObject");
	}

	public String getField() {
		return text("field");
	}

	public String getRelationshipName() {
		return text("relationshipName");
	}

	public boolean getCascadeDelete() {
		return flag("cascadeDelete");
	}
}
