// Stand-in for the Salesforce tooling SOAP API's DescribeSObjectResult, written from its callers.
package com.sforce.soap.tooling;

import com.sforce.ws.bind.XmlObject;

public class DescribeSObjectResult extends Result {

	DescribeSObjectResult(XmlObject xml) {
		super(xml);
	}

	public String getName() {
		return text("name");
	}

	public String getLabel() {
		return text("label");
	}
}
