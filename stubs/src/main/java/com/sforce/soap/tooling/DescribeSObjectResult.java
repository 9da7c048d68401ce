// Stand-in for the Salesforce tooling SOAP API's DescribeSObjectResult, written from its callers.
package com.sforce.soap.tooling;

import com.sforce.ws.bind.XmlObject;

/**
 * Only built inside this package from an XmlObject and without setters, unlike the generated
 * class, which has a public constructor and setters.
 */
public class DescribeSObjectResult extends Result {

	DescribeSObjectResult(XmlObject xml) {
		super(xml);
	}

	public String getName() {
		return text("name");
	}

	public String getLabel() {
		return text("label");
	}

	public String getLabelPlural() {
		return text("labelPlural");
	}

	public String getKeyPrefix() {
		return text("keyPrefix");
	}

	public boolean getCustom() {
		return flag("custom");
	}

	public boolean getCustomSetting() {
		return flag("customSetting");
	}

	public boolean getCreateable() {
		return flag("createable");
	}

	public boolean getUpdateable() {
		return flag("updateable");
	}

	public boolean getDeletable() {
		return flag("deletable");
	}

	public boolean getQueryable() {
		return flag("queryable");
	}

	public boolean getSearchable() {
		return flag("searchable");
	}

	public boolean getRetrieveable() {
		return flag("retrieveable");
	}

	public boolean getTriggerable() {
		return flag("triggerable");
	}

	public Field[] getFields() {
		return list(xml(), "fields", Field::new, Field[]::new);
	}

	public ChildRelationship[] getChildRelationships() {
		return list(xml(), "childRelationships", ChildRelationship::new, ChildRelationship[]::new);
	}
}
