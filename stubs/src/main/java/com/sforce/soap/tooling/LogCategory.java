// Stand-in for the Salesforce tooling SOAP API's LogCategory enumeration.
package com.sforce.soap.tooling;

public enum LogCategory {
	Db, Workflow, Validation, Callout, Apex_code, Apex_profiling, Visualforce, System, Wave, Nba, All
}
