/*
 * File node for a component's "-meta.xml" companion: it uses the same resource with "-meta.xml"
 * appended to the path, e.g. "classes/Foo.cls-meta.xml".
 */
package com.raldefen.realfire.internal.view.explorer.model;

import com.raldefen.common.sfdc.model.MetadataResource;

/**
 * The "-meta.xml" companion of a metadata file.
 */
public class ExplorerMetadataMetaXmlFile extends ExplorerMetadataFile {

	public ExplorerMetadataMetaXmlFile(ExplorerBase parent, MetadataResource resource) {
		super(parent, resource, resource.getFileName() + "-meta.xml");
	}
}
