// Stand-in for the maker's Salesforce library (com.raldefen.common.sfdc), written from its callers in this project.
package com.raldefen.common.sfdc;

import java.io.File;
import java.util.List;

import com.raldefen.common.sfdc.model.MetadataComponentContent;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataListResult;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;

/** A source of metadata components: an org connection or a folder of metadata files. */
public interface SfdcConn {

	String getId();

	String getName();

	String getExtendedName();

	String getOrgNamespace();

	MetadataListResult getMetadataList(List<MetadataListReq> reqs, boolean refresh);

	/** The component of that type and full name, or null when there is none. */
	MetadataResource getMetadataComponent(MetadataType type, String fullName);

	File getMetadataFile(String file);

	/** The component's files as named items, or null when it does not exist here. */
	MetadataComponentContent getMetadataContent(MetadataResource resource, boolean download);
}
