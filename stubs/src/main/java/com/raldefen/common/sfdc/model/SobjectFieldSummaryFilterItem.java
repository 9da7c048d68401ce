// Stand-in for the maker's Salesforce library (com.raldefen.common.sfdc), written from its callers in this project.
package com.raldefen.common.sfdc.model;

/** One filter item of a lookup field's filter. */
public class SobjectFieldSummaryFilterItem {
	private String field;
	private String operation;
	private String value;
	private String valueField;

	public void setField(String field) {
		this.field = field;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setValueField(String valueField) {
		this.valueField = valueField;
	}

	/** The item as text: field, operation and the value or value field, e.g. "Amount greaterThan 100". */
	public String getFormulaFormat() {
		return field + " " + operation + " " + (valueField != null ? valueField : value);
	}
}
