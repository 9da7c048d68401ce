package com.raldefen.realfire.internal.model;

/**
 * Kinds of component groups a connection shows.
 */
public enum ComponentType {
	OBJECTS("Objects");

	private final String label;

	ComponentType(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
