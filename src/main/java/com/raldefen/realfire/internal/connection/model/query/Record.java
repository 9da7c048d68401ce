package com.raldefen.realfire.internal.connection.model.query;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A record read from a SOAP query response: its type, id and fields in document order. A child
 * query result is held as a RecordGroup field.
 */
public class Record {

	private String type;
	private String id;
	private Map<String, Object> fields = new LinkedHashMap<>();

	public String getType() {
		return type;
	}

	public Record setType(String type) {
		this.type = type;
		return this;
	}

	public String getId() {
		return id;
	}

	public Record setId(String id) {
		this.id = id;
		return this;
	}

	public Record addField(String name, Object value) {
		fields.put(name, value);
		return this;
	}

	public Map<String, Object> getFields() {
		return fields;
	}
}
