/*
 * Keeps a connection, a list of records, a list of matched records and a loaded flag; clear resets
 * both lists and the flag to null but keeps the connection.
 */
package com.raldefen.realfire.internal.reportsmgmt;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;

import java.util.List;

public class ReportCache {

	private SalesforceConnection connection;
	private List<SfdcRecord> records, matchedRecords;
	private Boolean loaded;

	public ReportCache(SalesforceConnection connection) {
		this.connection = connection;
	}

	public void clear() {
		records = null;
		matchedRecords = null;
		loaded = null;
	}

}
