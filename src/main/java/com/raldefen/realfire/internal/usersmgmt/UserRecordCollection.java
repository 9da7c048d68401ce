/*
 * Wraps a list of user records and, at construction, derives the ids in record order and a map
 * from id to record.
 */
package com.raldefen.realfire.internal.usersmgmt;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;

import java.util.List;
import java.util.Map;

public class UserRecordCollection {
	private List<UserRecord> records;
	private List<String> ids;
	private Map<String, UserRecord> recordsById;
	
	public UserRecordCollection(List<UserRecord> records) {
		this.records = records;
		// Id order follows the records, and UserDetailsEditorInput compares these ids as text, so
		// their order affects equality.
		this.ids = Dtils.mapValues(records, UserRecord::getId);
		this.recordsById = Dtils.newMapIgnoreCase();
		for(UserRecord r : records) this.recordsById.put(r.getId(), r);
	}
	
	public List<UserRecord> getRecords() {
		return records;
	}
	
	public List<String> getIds() {
		return ids;
	}
}
