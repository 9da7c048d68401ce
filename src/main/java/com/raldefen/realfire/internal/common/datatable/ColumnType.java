package com.raldefen.realfire.internal.common.datatable;

import com.raldefen.common.core.model.FieldType;

/**
 * Data type of a table column: how its values format, sort and export, and how it aligns.
 */
public enum ColumnType {
	text(FieldType.string, LabelAlignment.left, false),
	number(FieldType.double_, LabelAlignment.right, false),
	int_(FieldType.int_, LabelAlignment.right, false),
	percent(FieldType.percent, LabelAlignment.right, false),
	boolean_(FieldType.boolean_, LabelAlignment.center, true),
	date(FieldType.date, LabelAlignment.left, false),
	datetime(FieldType.datetime, LabelAlignment.left, false);

	private final FieldType fieldType;
	private final LabelAlignment alignment;
	private final boolean excludedFromFilter;

	ColumnType(FieldType fieldType, LabelAlignment alignment, boolean excludedFromFilter) {
		this.fieldType = fieldType;
		this.alignment = alignment;
		this.excludedFromFilter = excludedFromFilter;
	}

	public FieldType getFieldType() {
		return fieldType;
	}

	public LabelAlignment getAlignment() {
		return alignment;
	}

	public boolean isExcludedFromFilter() {
		return excludedFromFilter;
	}

	/**
	 * The column type that shows values of the given field type; text for anything else.
	 */
	public static ColumnType fromType(FieldType type) {
		if(type == null)
			return text;
		
		switch(type) {
			case boolean_:
				return boolean_;
			case int_:
			case long_:
				return int_;
			case double_:
			case currency:
				return number;
			case percent:
				return percent;
			case date:
				return date;
			case datetime:
				return datetime;
			default:
				return text;
		}
	}
}
