package com.raldefen.realfire.internal.compareusers;

/**
 * One compared item: a User field, an object, a field ("Object.Field"), a system permission, a
 * setup entity or a tab, by its API name and label.
 */
public class SecurityItem {
	private final String name;
	private final String label;

	public SecurityItem(String name, String label) {
		this.name = name;
		this.label = label == null ? name : label;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}
}
