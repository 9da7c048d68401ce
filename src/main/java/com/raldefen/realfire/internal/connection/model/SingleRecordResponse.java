package com.raldefen.realfire.internal.connection.model;

import java.util.LinkedHashMap;

/**
 * REST /sobjects/{type}/{id}: the record's fields with its "attributes", in the order sent.
 */
public class SingleRecordResponse extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}
