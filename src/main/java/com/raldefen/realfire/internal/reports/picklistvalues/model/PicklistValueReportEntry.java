/*
 * Mutable holder for one picklist value row: the object and field it belongs to, its label and
 * stored value, its order number, and flags for active, default, multi-select and restricted
 * picklists. It has only getters and setters, and every field keeps its Java default (null, false
 * or 0) until it is set.
 */
package com.raldefen.realfire.internal.reports.picklistvalues.model;

import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;

/** One value of a picklist field in the picklist values report. */
public class PicklistValueReportEntry {

	private SobjectSummary object;
	private SobjectField field;
	private String label;
	private String value;
	private boolean active;
	private boolean defaultValue;
	/**
	 * Position of the value among its field's values. It stays 0 unless a setter is called, so an
	 * unset order cannot be told apart from an explicit 0.
	 */
	private int order;
	private boolean multiPicklist;
	private boolean restrictedPicklist;

	public SobjectSummary getObject() {
		return object;
	}

	public void setObject(SobjectSummary object) {
		this.object = object;
	}

	public SobjectField getField() {
		return field;
	}

	public void setField(SobjectField field) {
		this.field = field;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(boolean defaultValue) {
		this.defaultValue = defaultValue;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public boolean isMultiPicklist() {
		return multiPicklist;
	}

	public void setMultiPicklist(boolean multiPicklist) {
		this.multiPicklist = multiPicklist;
	}

	public boolean isRestrictedPicklist() {
		return restrictedPicklist;
	}

	public void setRestrictedPicklist(boolean restrictedPicklist) {
		this.restrictedPicklist = restrictedPicklist;
	}
}
