package com.raldefen.realfire.internal.recordpreview.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The preview of one record: its object and the values of its preview fields.
 */
public class RecordPreview {
	private String sobject;
	private Map<String, Object> values = new LinkedHashMap<>();

	public RecordPreview(String sobject, Map<String, Object> values) {
		this.sobject = sobject;
		this.values = values;
	}

	public String getSobject() {
		return sobject;
	}

	public Map<String, Object> getValues() {
		return values;
	}

	public Object getValue(String field) {
		return values.get(field);
	}
}
