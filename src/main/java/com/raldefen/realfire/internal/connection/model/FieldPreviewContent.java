/*
 * Keeps sample field values in one map whose key joins the object and field names with a dot and
 * lower-cases the result, so setting and getting ignore case.
 */
package com.raldefen.realfire.internal.connection.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sample values per field, keyed by "object.field" in lower case.
 */
public class FieldPreviewContent {

	private Map<String, List<FieldPreviewValue>> fieldPreviews = new HashMap<>();

	public List<FieldPreviewValue> getFieldPreview(String sobject, String field) {
		return fieldPreviews.get(key(sobject, field));
	}

	public FieldPreviewContent setFieldPreview(String sobject, String field, List<FieldPreviewValue> values) {
		fieldPreviews.put(key(sobject, field), values);
		return this;
	}

	public Map<String, List<FieldPreviewValue>> getFieldPreviews() {
		return fieldPreviews;
	}

	/**
	 * For example Account and Name both become account.name, so getFieldPreview finds it as
	 * ACCOUNT and NAME too; a pair never set gives null.
	 */
	private static String key(String sobject, String field) {
		return (sobject + "." + field).toLowerCase();
	}
}
