package com.raldefen.realfire.ui.handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values handed to a command as the data of its trigger event.
 */
public class RfeCommandParams {
	private final Map<String, Object> values = new HashMap<>();

	public RfeCommandParams(String name, Object value) {
		set(name, value);
	}

	public RfeCommandParams set(String name, Object value) {
		values.put(name, value);
		return this;
	}

	public Object get(String name) {
		return values.get(name);
	}

}
