/*
 * Pairs a Salesforce connection with an ExecuteApexResponse, so a result can be passed around
 * together with the connection it belongs to. Both values come from the constructor and can be
 * replaced through setters that return this for chaining.
 */
package com.raldefen.realfire.internal.connection.model;

import com.raldefen.realfire.internal.connection.SalesforceConnection;

public class ExecuteApexContext {
	private SalesforceConnection connection;
	private ExecuteApexResponse response;

	public ExecuteApexContext(SalesforceConnection conn, ExecuteApexResponse response) {
		this.connection = conn;
		this.response = response;
	}

	public ExecuteApexResponse getResponse() {
		return response;
	}

	public ExecuteApexContext setResponse(ExecuteApexResponse response) {
		this.response = response;
		return this;
	}

	public SalesforceConnection getConnection() {
		return connection;
	}

	public ExecuteApexContext setConnection(SalesforceConnection conn) {
		this.connection = conn;
		return this;
	}
}
