// Stand-in for the maker's shared library (com.raldefen.common), written from its callers in this project.
package com.raldefen.common.core.model;

/** A named, typed column of a data set; fields sort by name, ignoring case. */
public class Field implements Comparable<Field> {

	private String name;
	private String label;
	private FieldType type = FieldType.string;
	private Integer width;
	private String description;

	public Field() {
	}

	public Field(String name) {
		this.name = name;
	}

	public Field(String name, FieldType type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public Field setName(String name) {
		this.name = name;
		return this;
	}

	/** The label, or the name when no label is set. */
	public String getLabel() {
		return label != null ? label : name;
	}

	public Field setLabel(String label) {
		this.label = label;
		return this;
	}

	public FieldType getType() {
		return type;
	}

	public Field setType(FieldType type) {
		this.type = type;
		return this;
	}

	public Integer getWidth() {
		return width;
	}

	public Field setWidth(Integer width) {
		this.width = width;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public Field setDescription(String description) {
		this.description = description;
		return this;
	}

	@Override
	public int compareTo(Field o) {
		return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(name), String.valueOf(o.name));
	}

	@Override
	public String toString() {
		return getLabel();
	}
}
