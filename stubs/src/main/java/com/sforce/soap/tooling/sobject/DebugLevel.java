// Stand-in for the Salesforce tooling SOAP API's DebugLevel, written from its callers.
package com.sforce.soap.tooling.sobject;

/**
 * Only DeveloperName can be read back here; the library's DebugLevel has a getter for each of its
 * fields.
 */
public class DebugLevel extends SObject {

	public void setApexCode(String apexCode) {
		setField("ApexCode", apexCode);
	}

	public void setApexProfiling(String apexProfiling) {
		setField("ApexProfiling", apexProfiling);
	}

	public void setCallout(String callout) {
		setField("Callout", callout);
	}

	public void setDatabase(String database) {
		setField("Database", database);
	}

	public void setSystem(String system) {
		setField("System", system);
	}

	public void setValidation(String validation) {
		setField("Validation", validation);
	}

	public void setVisualforce(String visualforce) {
		setField("Visualforce", visualforce);
	}

	public void setWave(String wave) {
		setField("Wave", wave);
	}

	public void setWorkflow(String workflow) {
		setField("Workflow", workflow);
	}

	public void setDeveloperName(String developerName) {
		setField("DeveloperName", developerName);
	}

	public void setMasterLabel(String masterLabel) {
		setField("MasterLabel", masterLabel);
	}

	public String getDeveloperName() {
		return (String) getField("DeveloperName");
	}
}
