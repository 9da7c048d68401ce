/*
 * Stores saved describe settings: which objects and fields to include, which result tables to
 * output and how exports arrange sheets. equals and hashCode use only id, so two profiles with the
 * same id but different names are equal. The name is the UI label.
 */
package com.raldefen.realfire.internal.schemadescribe.model;

import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.realfire.internal.ui.Utils;

public class SchemaDescribeProfile implements UILabelProvider {
	/**
	 * The no-arg constructor keeps this timestamped "scd" id, while the two-argument constructor
	 * overwrites it.
	 */
	public String id = Utils.appendTimestamp("scd");
	public String name;
	public boolean includeDataObjects = true;
	public boolean includeMetadataObjects = true;
	public boolean includeOtherObjects = false;
	public String includeObjectNames;
	public boolean includeStandardFields = true;
	public boolean includeCustomFields = true;
	public boolean includeSystemFields = false;
	public boolean includePackagedAppsFields = false;
	public boolean includeChildFields = false;
	public String includeFieldNames;
	public String includeFieldTypes;
	/**
	 * These output flags decide which result tabs the panel builds and fills.
	 */
	public boolean outputObjects = true;
	public boolean outputFields = true;
	public boolean outputPicklistValues = true;
	public boolean exportFieldsInSingleSheet = true;
	public boolean exportPicklistValuesInSingleSheet = true;

	public SchemaDescribeProfile() {

	}

	public SchemaDescribeProfile(String id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public String getUILabel() {
		return name;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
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
		SchemaDescribeProfile other = (SchemaDescribeProfile) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	/**
	 * Reports only includeObjectNames; when that is null the text reads "Objects: null".
	 */
	public String getInfo() {
		return "Objects: " + this.includeObjectNames;
	}
}
