// Stand-in for the Salesforce tooling SOAP API's DescribeGlobalSObjectResult, written from its
// callers.
package com.sforce.soap.tooling;

import com.sforce.ws.bind.XmlObject;

/**
 * Built only inside this package from an XmlObject and without setters, unlike the generated
 * force-wsc class, which has a public no-argument constructor and setters.
 */
public class DescribeGlobalSObjectResult extends Result {

	DescribeGlobalSObjectResult(XmlObject xml) {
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

	public boolean getActivateable() {
		return flag("activateable");
	}

	public boolean getCreateable() {
		return flag("createable");
	}

	public boolean getCustom() {
		return flag("custom");
	}

	public boolean getCustomSetting() {
		return flag("customSetting");
	}

	public boolean getDeletable() {
		return flag("deletable");
	}

	public boolean getDeprecatedAndHidden() {
		return flag("deprecatedAndHidden");
	}

	public boolean getFeedEnabled() {
		return flag("feedEnabled");
	}

	public boolean getHasSubtypes() {
		return flag("hasSubtypes");
	}

	public boolean getLayoutable() {
		return flag("layoutable");
	}

	public boolean getMergeable() {
		return flag("mergeable");
	}

	public boolean getMruEnabled() {
		return flag("mruEnabled");
	}

	public boolean getQueryable() {
		return flag("queryable");
	}

	public boolean getReplicateable() {
		return flag("replicateable");
	}

	public boolean getRetrieveable() {
		return flag("retrieveable");
	}

	public boolean getSearchable() {
		return flag("searchable");
	}

	public boolean getTriggerable() {
		return flag("triggerable");
	}

	public boolean getUndeletable() {
		return flag("undeletable");
	}

	public boolean getUpdateable() {
		return flag("updateable");
	}
}
