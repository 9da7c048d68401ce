// Stand-in for the Salesforce tooling SOAP API's LogCategoryLevel enumeration.
package com.sforce.soap.tooling;

public enum LogCategoryLevel {
	None, Finest, Finer, Fine, Debug, Info, Warn, Error
}
