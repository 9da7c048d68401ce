// Stand-in for the Salesforce tooling SOAP API's LogType enumeration (the DebuggingHeader's
// deprecated debugLevel).
package com.sforce.soap.tooling;

public enum LogType {
	None, Debugonly, Db, Profiling, Callout, Detail
}
