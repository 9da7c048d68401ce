/*
 * Identifies one comparison column by field name, side and an optional connection. Columns with a
 * connection, used side by side, get a two-line label naming the side and connection, and the
 * others show the bare field name. Sorting compares these labels.
 */
package com.raldefen.realfire.internal.compare;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

public class FieldItem implements UILabelProvider, Comparable {
	private ExportScope side = ExportScope.source;

	private SalesforceConnection connection;
	private String fieldName;

	public FieldItem(SalesforceConnection connection, String fieldName, ExportScope side) {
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

	public int compareItems(FieldItem o) {
		return TypeUtils.compare(getUILabel(), o.getUILabel());
	}

	@Override
	public String getUILabel() {
		// For example, field Name on a source connection named Dev gives "Name\n(Source: Dev)".
		return connection == null ? fieldName : fieldName + "\n(" + (isSource() ? "Source: " : "Target: ")
				+ connection.getName() + ")";
	}

	public boolean isSource() {
		return side.isSource();
	}

	public boolean isTarget() {
		return side.isTarget();
	}

	@Override
	public int compareTo(Object o) {
		return compareItems((FieldItem) o);
	}

}
