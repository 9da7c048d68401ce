/*
 * A single input-to-output field pair used in an entry's field and value mappings, whose identity
 * rests on a per-instance UUID rather than on the field names.
 */
package com.raldefen.realfire.internal.asyncsoql.model;

import com.raldefen.realfire.internal.ui.Utils;

public class AsyncSoqlMappingEntry {


	/**
	 * Fresh for every instance, so two pairs with the same input and output fields are still
	 * unequal unless they share this id.
	 */
	private String internalId = Utils.newUuid();

	private String inputField;

	private String outputField;

	public String getInputField() {
		return inputField;
	}

	public AsyncSoqlMappingEntry setInputField(String from) {
		this.inputField = from;
		return this;
	}

	public String getOutputField() {
		return outputField;
	}

	/**
	 * The output field is also what queryTargetObject selects from the target object.
	 */
	public AsyncSoqlMappingEntry setOutputField(String to) {
		this.outputField = to;
		return this;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((internalId == null) ? 0 : internalId.hashCode());
		return result;
	}

	/**
	 * Equality by internalId only, so list operations that use equals pick out the exact pair even
	 * when another row holds the same fields.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		var other = (AsyncSoqlMappingEntry) obj;
		if (internalId == null) {
			if (other.internalId != null)
				return false;
		} else if (!internalId.equals(other.internalId))
			return false;
		return true;
	}

}
