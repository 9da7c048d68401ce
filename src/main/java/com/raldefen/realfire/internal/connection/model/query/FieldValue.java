package com.raldefen.realfire.internal.connection.model.query;

import com.raldefen.realfire.internal.common.TextFilter;

import java.util.Objects;

/**
 * One field of a record: the value as loaded (oldValue) and the current value. The field counts
 * as updated while the two differ.
 */
public class FieldValue {

	private String name;
	private Object value;
	private Object oldValue;
	private boolean updated;
	private boolean highlight;

	public FieldValue() {
	}

	public FieldValue(String name, Object value) {
		this.name = name;
		this.value = value;
		this.oldValue = value;
	}

	public String getName() {
		return name;
	}

	public FieldValue setName(String name) {
		this.name = name;
		return this;
	}

	public Object getValue() {
		return value;
	}

	public String getValueAsString() {
		return value == null ? null : String.valueOf(value);
	}

	public Object getOldValue() {
		return oldValue;
	}

	public FieldValue updateValue(Object newValue) {
		this.value = newValue;
		this.updated = !Objects.equals(oldValue, newValue);
		return this;
	}

	public boolean isUpdated() {
		return updated;
	}

	/**
	 * Back to the loaded value.
	 */
	public void clearChanges() {
		value = oldValue;
		updated = false;
	}

	/**
	 * The current value becomes the loaded one.
	 */
	public void saved() {
		oldValue = value;
		updated = false;
	}

	public FieldValue copy() {
		FieldValue c = new FieldValue(name, oldValue);
		c.value = value;
		c.updated = updated;
		return c;
	}

	public boolean isHighlight() {
		return highlight;
	}

	public FieldValue setHighlight(boolean highlight) {
		this.highlight = highlight;
		return this;
	}

	public boolean highlightIfMatches(TextFilter filter) {
		highlight = value != null && filter.matches(String.valueOf(value));
		return highlight;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
