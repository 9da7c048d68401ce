package com.raldefen.realfire.internal.view.soqlresult;

import com.raldefen.realfire.internal.connection.model.query.FieldValue;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The field names found in a record set's records, in first-seen order and without duplicates
 * (ignoring case). Parent records give dotted names such as "Account.Name"; child record sets
 * keep the relationship name.
 */
public class SoqlFieldCollector {
	private final SfdcRecordSet recordSet;

	public SoqlFieldCollector(SfdcRecordSet recordSet) {
		this.recordSet = recordSet;
	}

	public Collection<String> collectFields() {
		Map<String, String> names = new LinkedHashMap<>();
		for (SfdcRecord record : recordSet.getRecords()) {
			collect(record, "", names);
		}
		return names.values();
	}

	private void collect(SfdcRecord record, String prefix, Map<String, String> names) {
		for (Map.Entry<String, FieldValue> entry : record.getValues().entrySet()) {
			Object value = entry.getValue() == null ? null : entry.getValue().getValue();
			String name = prefix + entry.getKey();
			if (value instanceof SfdcRecord) {
				collect((SfdcRecord) value, name + ".", names);
			} else {
				names.putIfAbsent(name.toLowerCase(), name);
			}
		}
	}
}
