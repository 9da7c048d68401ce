package com.raldefen.realfire.internal.schemadescribe.model;

import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.realfire.internal.common.datatable.ColumnType;

/**
 * One row of a describe result (overview, object, field or picklist value), by attribute name.
 */
public class DescribeResultItem extends Record {

	/** The value converted to the column's type; unconvertible values come back as they are. */
	public Object get(String name, ColumnType type) {
		Object v = get(name);
		if (v == null || type == null)
			return v;
		try {
			switch (type) {
			case number:
			case percent:
				return TypeUtils.toDouble(v);
			case int_:
				return TypeUtils.toInteger(v);
			case boolean_:
				return TypeUtils.toBoolean(v);
			case date:
				return TypeUtils.toDate(v);
			case datetime:
				return TypeUtils.toDateTime(v);
			default:
				return TypeUtils.toString(v);
			}
		} catch (RuntimeException e) {
			return v;
		}
	}
}
