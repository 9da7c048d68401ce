// Stand-in for the Salesforce tooling SOAP API's Field (one field of a DescribeSObjectResult),
// written from its callers. getType gives the describe's type name (string, reference, ...).
package com.sforce.soap.tooling;

import com.sforce.ws.bind.XmlObject;

public class Field extends Result {

	Field(XmlObject xml) {
		super(xml);
	}

	public String getName() {
		return text("name");
	}

	public String getLabel() {
		return text("label");
	}

	/**
	 * The API class returns a FieldType enum here, not this text.
	 */
	public String getType() {
		return text("type");
	}

	public int getLength() {
		return number("length");
	}

	public int getPrecision() {
		return number("precision");
	}

	public int getScale() {
		return number("scale");
	}

	public boolean getCustom() {
		return flag("custom");
	}

	public boolean getNillable() {
		return flag("nillable");
	}

	public boolean getCreateable() {
		return flag("createable");
	}

	public boolean getUpdateable() {
		return flag("updateable");
	}

	public boolean getFilterable() {
		return flag("filterable");
	}

	public boolean getSortable() {
		return flag("sortable");
	}

	public boolean getCalculated() {
		return flag("calculated");
	}

	public boolean getExternalId() {
		return flag("externalId");
	}

	public boolean getNameField() {
		return flag("nameField");
	}

	public String getRelationshipName() {
		return text("relationshipName");
	}

	public String[] getReferenceTo() {
		return list(xml(), "referenceTo", x -> String.valueOf(x.getValue()), String[]::new);
	}
}
