// Stand-in for the Salesforce tooling SOAP API's TraceFlag, written from its callers.
package com.sforce.soap.tooling.sobject;

import java.util.Calendar;

public class TraceFlag extends SObject {

	public void setDebugLevelId(String debugLevelId) {
		setField("DebugLevelId", debugLevelId);
	}

	public void setExpirationDate(Calendar expirationDate) {
		setField("ExpirationDate", expirationDate);
	}

	public void setLogType(String logType) {
		setField("LogType", logType);
	}

	public void setTracedEntityId(String tracedEntityId) {
		setField("TracedEntityId", tracedEntityId);
	}
}
