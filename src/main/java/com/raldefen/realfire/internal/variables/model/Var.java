package com.raldefen.realfire.internal.variables.model;

import com.raldefen.common.core.utils.Dtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A custom variable: a default value and a value per connection name.
 */
public class Var {

	private String name;
	private String defaultValue;
	private VarQuoteType quoteType = VarQuoteType.auto;
	private Map<String, String> values = new LinkedHashMap<>();

	public String getName() {
		return name;
	}

	public Var setName(String name) {
		this.name = name;
		return this;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public Var setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
		return this;
	}

	public VarQuoteType getQuoteType() {
		return quoteType == null ? VarQuoteType.auto : quoteType;
	}

	public Var setQuoteType(VarQuoteType quoteType) {
		this.quoteType = quoteType;
		return this;
	}

	/** The value for a connection, or null when it has none. */
	public String getValue(String connName) {
		return connName == null ? null : values.get(connName.toLowerCase());
	}

	public Var setValue(String connName, String value) {
		if (connName != null)
			values.put(connName.toLowerCase(), value);
		return this;
	}

	/** The default and every connection value, each once, blanks left out. */
	public List<String> getValuesHistory() {
		List<String> list = new ArrayList<>();
		if (Dtils.isNotBlank(defaultValue))
			list.add(defaultValue);
		values.values().stream().filter(Dtils::isNotBlank).filter(v -> !list.contains(v)).forEach(list::add);
		return list;
	}
}
