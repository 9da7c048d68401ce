/*
 * Read-only name and value pair used as a formula variable.
 */
package com.raldefen.realfire.internal.formula;

public class FormulaVariable {

	private String name;
	private Object value;
	
	public String getName() {
		return name;
	}
	
	public Object getValue() {
		return value;
	}
	
}
