// Stand-in for the maker's Salesforce library (com.raldefen.common.sfdc), written from its callers in this project.
package com.raldefen.common.sfdc.exception;

import com.raldefen.common.core.exception.BusinessException;

/** The user of a connection may not use the metadata API. */
public class MetadataApiAuthException extends BusinessException {

	public MetadataApiAuthException() {
		super("The user of this connection does not have access to the Metadata API (permission \"Modify All Data\" or \"Modify Metadata\" is needed)");
	}
}
