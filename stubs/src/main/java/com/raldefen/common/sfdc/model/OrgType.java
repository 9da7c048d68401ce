// Stand-in for the maker's Salesforce library (com.raldefen.common.sfdc), written from its callers in this project.
package com.raldefen.common.sfdc.model;

import com.raldefen.common.core.utils.UILabelProvider;

/** Kind of org a connection logs in to; sandboxes log in at test.salesforce.com. */
public enum OrgType implements UILabelProvider {
	production("Production"), sandbox("Sandbox"), devorg("Devorg");

	private final String label;

	OrgType(String label) {
		this.label = label;
	}

	@Override
	public String getUILabel() {
		return label;
	}

	public boolean isProduction() {
		return this == production;
	}
}
