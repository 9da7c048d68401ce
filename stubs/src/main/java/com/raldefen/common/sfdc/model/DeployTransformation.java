// Stand-in for the maker's Salesforce library (com.raldefen.common.sfdc), written from its callers in this project.
package com.raldefen.common.sfdc.model;

/** A change applied to the files of a deployment before they are sent. */
public enum DeployTransformation {
	/** Only profiles and permission sets are deployed; the other components only scope their content. */
	profilespermsets_only
}
