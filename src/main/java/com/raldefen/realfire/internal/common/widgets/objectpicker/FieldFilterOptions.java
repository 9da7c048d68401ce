/*
 * Holds the user's field-filter switches and decides whether a Salesforce object field is shown.
 * The decision is made in isFieldVisible, which tests in order: namespace origin (when a
 * connection is given), then the calculated flag or the type group from isTypeAllowed, then
 * standard, custom or system origin from isOriginAllowed. Any failing test hides the field. The
 * class implements JsonSerializable so the switches can be stored and reloaded. Each setter
 * returns this for chaining.
 */
package com.raldefen.realfire.internal.common.widgets.objectpicker;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.model.FieldType;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;

public class FieldFilterOptions implements JsonSerializable {

	/**
	 * Both org-local flags default to true, which isFieldVisible treats as keeping fields of every
	 * namespace.
	 */
	private boolean excludeOrgLocal = true;
	private boolean onlyOrgLocal = true;
	
	private boolean standardFields = true;
	private boolean customFields = true;
	/**
	 * System fields are the only origin hidden by default.
	 */
	private boolean systemFields=false;
	
	private boolean booleanFields = true;
	private boolean dateFields = true;
	private boolean calculatedFields = true;
	private boolean numericFields = true;
	private boolean pickListFields = true;
	private boolean referenceFields = true;
	private boolean locationFields = true;
	private boolean stringFields = true;
	private boolean otherFields = true;
	
	public boolean getExcludeOrgLocal() {
		return excludeOrgLocal;
	}

	public FieldFilterOptions setExcludeOrgLocal(boolean excludeOrgLocal) {
		this.excludeOrgLocal = excludeOrgLocal;
		return this;
	}

	public boolean getOnlyOrgLocal() {
		return onlyOrgLocal;
	}

	public FieldFilterOptions setOnlyOrgLocal(boolean onlyOrgLocal) {
		this.onlyOrgLocal = onlyOrgLocal;
		return this;
	}

	public boolean getStandardFields() {
		return standardFields;
	}

	public FieldFilterOptions setStandardFields(boolean standardFields) {
		this.standardFields = standardFields;
		return this;
	}

	public boolean getCustomFields() {
		return customFields;
	}

	public FieldFilterOptions setCustomFields(boolean customFields) {
		this.customFields = customFields;
		return this;
	}

	public boolean getSystemFields() {
		return systemFields;
	}

	public FieldFilterOptions setSystemFields(boolean systemFields) {
		this.systemFields = systemFields;
		return this;
	}

	public boolean getBooleanFields() {
		return booleanFields;
	}

	public FieldFilterOptions setBooleanFields(boolean booleanFields) {
		this.booleanFields = booleanFields;
		return this;
	}

	public boolean getDateFields() {
		return dateFields;
	}

	public FieldFilterOptions setDateFields(boolean dateFields) {
		this.dateFields = dateFields;
		return this;
	}

	public boolean getCalculatedFields() {
		return calculatedFields;
	}

	public FieldFilterOptions setCalculatedFields(boolean calculatedFields) {
		this.calculatedFields = calculatedFields;
		return this;
	}

	public boolean getNumericFields() {
		return numericFields;
	}

	public FieldFilterOptions setNumericFields(boolean numericFields) {
		this.numericFields = numericFields;
		return this;
	}

	public boolean getPickListFields() {
		return pickListFields;
	}

	public FieldFilterOptions setPickListFields(boolean pickListFields) {
		this.pickListFields = pickListFields;
		return this;
	}

	public boolean getReferenceFields() {
		return referenceFields;
	}

	public FieldFilterOptions setReferenceFields(boolean referenceFields) {
		this.referenceFields = referenceFields;
		return this;
	}

	public boolean getLocationFields() {
		return locationFields;
	}

	public FieldFilterOptions setLocationFields(boolean locationFields) {
		this.locationFields = locationFields;
		return this;
	}

	public boolean getStringFields() {
		return stringFields;
	}

	public FieldFilterOptions setStringFields(boolean stringFields) {
		this.stringFields = stringFields;
		return this;
	}

	public boolean getOtherFields() {
		return otherFields;
	}

	public FieldFilterOptions setOtherFields(boolean otherFields) {
		this.otherFields = otherFields;
		return this;
	}

	/**
	 * Maps each FieldType to one of the group switches. Several codes share a switch; for example
	 * date, datetime and time all follow dateFields.
	 */
	public boolean isTypeAllowed(FieldType type) {

		switch (type) {

		case boolean_:
			return booleanFields;

		case date:
		case datetime:
		case time:
			return dateFields;

		case double_:
		case int_:
		case percent:
		case currency:
			return numericFields;

		case picklist:
		case multipicklist:
		case combobox:
			return pickListFields;

		case id:
		case reference:
			return referenceFields;

		case string:
		case textarea:
			return stringFields;

		// Any type not listed above, including types added later to FieldType, falls under
		// otherFields.
		default:
			return otherFields;
		}

	}
	
	/**
	 * Custom is checked first, so a field that reports both custom and system follows
	 * customFields.
	 */
	public boolean isOriginAllowed(SobjectField f) {
		if(f.isCustom())return customFields;
		if(f.isSystemField())return systemFields;
		return standardFields;
	}
	
	/**
	 * Returns false at the first rule that rejects the field; otherwise returns true.
	 */
	public boolean isFieldVisible(SalesforceConnection sf,SobjectField f) {
		
		// excludeOrgLocal alone keeps only org-local fields, onlyOrgLocal alone keeps only packaged ones; both set keeps all
		if(sf!=null && (getExcludeOrgLocal() || getOnlyOrgLocal())) {
			// The field is rejected when each set flag's requirement is unmet. With
			// excludeOrgLocal only, a field with a foreign namespace fails; with both flags set,
			// the two halves can never both be true, so nothing is rejected here. A null
			// connection skips this test entirely.
			if((!getExcludeOrgLocal() || !MetadataUtils.isOrgLocal(sf.getOrgNamespace(), f.getNamespace()))
					&& (!getOnlyOrgLocal() || MetadataUtils.isOrgLocal(sf.getOrgNamespace(), f.getNamespace())))return false;
		}
		
		// Calculated fields are judged only by calculatedFields. Their data type is never
		// consulted, because the next test applies only to non-calculated fields.
		if(f.isCalculated() && !this.calculatedFields) return false;
		
		if(!f.isCalculated() && !isTypeAllowed(FieldType.fromCode(f.getType())))return false;
		
		if(!isOriginAllowed(f)) return false;
		
		return true;
		
	}


}
