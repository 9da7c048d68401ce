/*
 * A token whose value is a UUID created when the instance is made. equals and hashCode depend on
 * that string alone, so two instances are equal only when they hold the same value.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.realfire.internal.ui.Utils;

public class ConfigValue {

	// each instance gets its own unique id, which defines equality
	private String value = Utils.newUuid();
	
	
	public String getValue() {
		return value;
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact classes, so an instance of a subclass is never equal to a plain
		// ConfigValue.
		if (getClass() != obj.getClass())
			return false;
		ConfigValue other = (ConfigValue) obj;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}
	
	
}
