// Stand-in for the maker's Salesforce library (com.raldefen.common.sfdc), written from its callers in this project.
package com.raldefen.common.sfdc.model;

import com.raldefen.common.core.utils.UILabelProvider;

/** How a component compares between a source and a target. */
public enum DiffStatus implements UILabelProvider {
	calcuating("Calculating"), added("Added"), modified("Modified"), deleted("Deleted"), same("Same"),
	not_calculated("Not Calculated");

	private final String label;

	DiffStatus(String label) {
		this.label = label;
	}

	@Override
	public String getUILabel() {
		return label;
	}

	public boolean isAdded() {
		return this == added;
	}

	public boolean isDeleted() {
		return this == deleted;
	}
}
