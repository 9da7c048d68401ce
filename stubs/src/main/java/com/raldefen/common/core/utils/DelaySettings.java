// Stand-in for the maker's shared library (com.raldefen.common), written from its callers in this project.
package com.raldefen.common.core.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How long to wait between runs: the type and its values, e.g. fixed with delay=1000 or random
 * with min=1000 and max=10000 (milliseconds).
 */
public class DelaySettings {

	private DelayType type = DelayType.none;
	private Map<String, Object> properties = new LinkedHashMap<>();

	public DelayType getType() {
		return type;
	}

	public DelaySettings setType(DelayType type) {
		this.type = type;
		return this;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public DelaySettings setProperties(Map<String, Object> properties) {
		this.properties = properties == null ? new LinkedHashMap<>() : properties;
		return this;
	}

	@Override
	public String toString() {
		return type + (properties.isEmpty() ? "" : " " + properties);
	}
}
