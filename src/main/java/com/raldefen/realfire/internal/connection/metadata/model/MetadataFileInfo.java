package com.raldefen.realfire.internal.connection.metadata.model;

import java.time.ZonedDateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * When a local metadata file was retrieved and the hashes of its content and meta.xml then.
 */
@Getter
@Setter
public class MetadataFileInfo {
	private String fileName;
	private ZonedDateTime retrievedAt;
	private String fileHash;
	private String metaXmlFileHash;
}
