// Stand-in for the Salesforce tooling SOAP API's SaveResult, written from its callers.
package com.sforce.soap.tooling;

import com.sforce.ws.bind.XmlObject;

public class SaveResult extends Result {

	SaveResult(XmlObject xml) {
		super(xml);
	}

	public String getId() {
		return text("id");
	}

	public boolean isSuccess() {
		return flag("success");
	}

	public Error[] getErrors() {
		return list(xml(), "errors", Error::new, Error[]::new);
	}
}
