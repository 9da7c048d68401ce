// Stand-in for the Salesforce tooling SOAP API's Error, written from its callers.
package com.sforce.soap.tooling;

import com.sforce.ws.bind.XmlObject;

import java.util.Arrays;

public class Error extends Result {

	Error(XmlObject xml) {
		super(xml);
	}

	public String getMessage() {
		return text("message");
	}

	/**
	 * Gives the status code as text; the API class returns a StatusCode enum.
	 */
	public String getStatusCode() {
		return text("statusCode");
	}

	public String[] getFields() {
		return list(xml(), "fields", x -> String.valueOf(x.getValue()), String[]::new);
	}

	@Override
	public String toString() {
		String fields = getFields().length == 0 ? "" : " " + Arrays.toString(getFields());
		return getStatusCode() + ": " + getMessage() + fields;
	}
}
