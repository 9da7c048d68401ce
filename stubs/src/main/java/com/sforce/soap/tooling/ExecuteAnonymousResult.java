// Stand-in for the Salesforce tooling SOAP API's ExecuteAnonymousResult, written from its callers.
package com.sforce.soap.tooling;

import com.sforce.ws.bind.XmlObject;

/**
 * Unlike the generated class, this has no public constructor or setters.
 */
public class ExecuteAnonymousResult extends Result {

	ExecuteAnonymousResult(XmlObject xml) {
		super(xml);
	}

	public boolean getCompiled() {
		return flag("compiled");
	}

	public boolean getSuccess() {
		return flag("success");
	}

	public String getCompileProblem() {
		return text("compileProblem");
	}

	public String getExceptionMessage() {
		return text("exceptionMessage");
	}

	public String getExceptionStackTrace() {
		return text("exceptionStackTrace");
	}

	public int getLine() {
		return number("line");
	}

	public int getColumn() {
		return number("column");
	}
}
