// Stand-in for the Salesforce tooling SOAP API's DescribeGlobalResult, written from its callers.
package com.sforce.soap.tooling;

import com.sforce.ws.bind.XmlObject;

public class DescribeGlobalResult extends Result {

	DescribeGlobalResult(XmlObject xml) {
		super(xml);
	}

	public DescribeGlobalSObjectResult[] getSobjects() {
		return list(xml(), "sobjects", DescribeGlobalSObjectResult::new, DescribeGlobalSObjectResult[]::new);
	}
}
