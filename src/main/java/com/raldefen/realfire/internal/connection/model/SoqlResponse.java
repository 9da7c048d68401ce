package com.raldefen.realfire.internal.connection.model;

import com.raldefen.common.core.utils.Dtils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One page of a REST query: totalSize, done, nextRecordsUrl and the records as maps, each with
 * its "attributes" {type, url}.
 */
@Accessors(chain = true)
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class SoqlResponse {

	private int totalSize;
	private boolean done;
	private String nextRecordsUrl;
	private List<Map<String, Object>> records = new ArrayList<>();
	private String rawResponse;

	/**
	 * Replaces every record map, nested parent and child records included, by one whose keys
	 * ignore case. Key order is kept.
	 */
	public SoqlResponse convertToCaseInSensitiveFields() {
		records = toCaseInsensitive(records);
		return this;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> toCaseInsensitive(List<Map<String, Object>> list) {
		List<Map<String, Object>> result = new ArrayList<>();
		for (Map<String, Object> rec : list) {
			result.add(toCaseInsensitive(rec));
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> toCaseInsensitive(Map<String, Object> rec) {
		Map<String, Object> map = Dtils.newMapIgnoreCase();
		rec.forEach((k, v) -> {
			if (v instanceof Map && !"attributes".equalsIgnoreCase(k)) {
				Map<String, Object> child = toCaseInsensitive((Map<String, Object>) v);
				if (child.get("records") instanceof List) {
					child.put("records", toCaseInsensitive((List<Map<String, Object>>) child.get("records")));
				}
				v = child;
			}
			map.put(k, v);
		});
		return map;
	}

	public String getString(Map<String, Object> record, String field) {
		Object v = record.get(field);
		return v == null ? null : String.valueOf(v);
	}

	public boolean getBoolean(Map<String, Object> record, String field) {
		return Boolean.parseBoolean(getString(record, field));
	}
}
