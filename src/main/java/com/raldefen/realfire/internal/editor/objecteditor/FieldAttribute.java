package com.raldefen.realfire.internal.editor.objecteditor;

import com.raldefen.realfire.internal.common.datatable.ColumnType;

import java.util.Map;

import lombok.Getter;

/**
 * One editable attribute of a metadata entry: its display name, the metadata property it is
 * written to (dotted for nested beans, e.g. nameField.label), its column type and width. A picklist
 * maps the metadata values to the texts shown.
 */
@Getter
public class FieldAttribute {
	private final String name;
	private final String property;
	private final ColumnType type;
	private final int width;
	private Map<String, String> picklist;
	private boolean editable = true;
	private boolean required;

	public FieldAttribute(String name, String property, ColumnType type, int width) {
		this.name = name;
		this.property = property;
		this.type = type;
		this.width = width;
	}

	public FieldAttribute setPicklist(Map<String, String> picklist) {
		this.picklist = picklist;
		return this;
	}

	public FieldAttribute setEditable(boolean editable) {
		this.editable = editable;
		return this;
	}

	public FieldAttribute setRequired(boolean required) {
		this.required = required;
		return this;
	}

	/**
	 * The metadata value of a shown text; a text not in the picklist is taken as the value itself.
	 */
	public String toValue(String text) {
		if (picklist != null) {
			for (Map.Entry<String, String> e : picklist.entrySet()) {
				if (e.getValue().equals(text)) {
					return e.getKey();
				}
			}
		}
		return text;
	}
}
