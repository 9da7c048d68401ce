// Stand-in for the maker's Salesforce library (com.raldefen.common.sfdc), written from its callers in this project.
package com.raldefen.common.sfdc.exception;

/** One entry of the error list a Salesforce REST call answers with. */
public class SfdcError {
	private String errorCode;
	private String message;

	public String getErrorCode() {
		return errorCode;
	}

	public String getMessage() {
		return message;
	}
}
