/*
 * Holds the list of custom variables that is written to and read from the workspace as JSON.
 */
package com.raldefen.realfire.internal.variables.model;

import com.raldefen.common.core.json.JsonSerializable;

import java.util.ArrayList;
import java.util.List;

/** The custom variables persisted as JSON in the workspace. */
public class VarsContent implements JsonSerializable {

	private List<Var> customVars = new ArrayList<>();

	public List<Var> getCustomVars() {
		return customVars;
	}

	public VarsContent setCustomVars(List<Var> customVars) {
		// Null becomes an empty list, so this setter never leaves the field null.
		this.customVars = customVars == null ? new ArrayList<>() : customVars;
		return this;
	}
}
