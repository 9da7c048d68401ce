package com.raldefen.realfire.internal.connection.model.query;

import com.raldefen.realfire.internal.connection.SalesforceConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * A SOSL search and its results, one record set per sobject found.
 */
public class SoslQueryState {

	private SalesforceConnection connection;
	private String sosl;
	private List<SfdcRecordSet> results = new ArrayList<>();

	public SoslQueryState() {
	}

	public SoslQueryState(SalesforceConnection connection, String sosl) {
		this.connection = connection;
		this.sosl = sosl;
	}

	/**
	 * A new search on the connection; earlier results are dropped.
	 */
	public void setNewInput(SalesforceConnection connection, String sosl) {
		this.connection = connection;
		this.sosl = sosl;
		this.results = new ArrayList<>();
	}

	public SalesforceConnection getConnection() {
		return connection;
	}

	public String getSosl() {
		return sosl;
	}

	public SoslQueryState setSosl(String sosl) {
		this.sosl = sosl;
		return this;
	}

	public List<SfdcRecordSet> getResults() {
		return results;
	}

	public SoslQueryState setResults(List<SfdcRecordSet> results) {
		this.results = results;
		return this;
	}
}
