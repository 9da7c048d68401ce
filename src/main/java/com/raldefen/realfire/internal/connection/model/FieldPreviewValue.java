package com.raldefen.realfire.internal.connection.model;

import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * One sample value of a field with the id of the record holding it.
 */
@Getter
@NoArgsConstructor
public class FieldPreviewValue {

	private String id;
	private Object value;

	public FieldPreviewValue(String id, Object value) {
		this.id = id;
		this.value = value;
	}
}
