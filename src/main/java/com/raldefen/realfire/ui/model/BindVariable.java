package com.raldefen.realfire.ui.model;

/**
 * A variable of a script and the value entered for it.
 */
public class BindVariable {

	private final String name;
	private final String value;

	public BindVariable(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
