/*
 * Describes one grid column: a field name, the connection it reads from and its side, with a
 * display label and an ordering by that label.
 */
package com.raldefen.realfire.internal.comparedata;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

public class CompareField implements UILabelProvider, Comparable {
	private RecordSide side = RecordSide.source;
	private SalesforceConnection connection;
	private String fieldName;
	
	public CompareField(SalesforceConnection connection, String fieldName, RecordSide side) {
		this.connection = connection;
		this.fieldName = fieldName;
		this.side = side;
	}
	
	public SalesforceConnection getConnection() {
		return connection;
	}
	public String getFieldName() {
		return fieldName;
	}
	
	public int compareByLabel(CompareField other) {
		return TypeUtils.compare(getUILabel(), other.getUILabel());
	}
	
	@Override
	public String getUILabel() {
		// A column without a connection shows only the field name. Otherwise, e.g., Name with
		// source connection Dev gives Name, a line break, then (Source: Dev).
		if(connection == null) {
			return fieldName;	
		}

		return fieldName + "\n(" + (isSource()? "Source: " : "Target: ")+ connection.getName() + ")";
	}
	
	public boolean isSource() {
		return side.isSource();
	}
	
	public boolean isTarget() {
		return side.isTarget();
	}

	@Override
	public int compareTo(Object o) {
		// Orders columns by label text; the argument must be a CompareField.
		return compareByLabel((CompareField)o);
	}
}
