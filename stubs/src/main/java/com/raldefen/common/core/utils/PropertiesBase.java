// Stand-in for the maker's shared library (com.raldefen.common), written from its callers in this project.
package com.raldefen.common.core.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named settings kept as a map of values; the setters return the object itself for chaining.
 * Setting null removes the value.
 */
public class PropertiesBase<T extends PropertiesBase<T>> {

	private Map<String, Object> properties = new LinkedHashMap<>();

	public String getString(String key) {
		Object v = properties.get(key);
		return v == null ? null : v.toString();
	}

	/** The default when the value is missing or blank. */
	public String getString(String key, String defaultValue) {
		String v = getString(key);
		return v == null || v.isBlank() ? defaultValue : v;
	}

	public T setString(String key, String value) {
		return put(key, value);
	}

	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String v = getString(key, null);
		return v == null ? defaultValue : Boolean.parseBoolean(v.trim());
	}

	public T setBoolean(String key, boolean value) {
		return put(key, value);
	}

	/**
	 * The default when the value is missing or not a number, otherwise the value held within min
	 * and max; a null bound doesn't limit.
	 */
	public int getInt(String key, int defaultValue, Integer min, Integer max) {
		String v = getString(key, null);
		int i;
		try {
			i = v == null ? defaultValue : Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			i = defaultValue;
		}
		if (min != null && i < min) {
			i = min;
		}
		return max != null && i > max ? max : i;
	}

	public T setInt(String key, int value) {
		return put(key, value);
	}

	@SuppressWarnings("unchecked")
	private T put(String key, Object value) {
		if (value == null) {
			properties.remove(key);
		} else {
			properties.put(key, value);
		}
		return (T) this;
	}
}
