package com.raldefen.realfire.internal.connection.metadata.model;

import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The components of one metadata type (and folder, for foldered types) as listed from an org;
 * kept as a JSON file.
 */
@Getter
@Setter
@NoArgsConstructor
public class MetadataList {
	private MetadataType type;
	private String folder;
	private List<MetadataResource> components = new ArrayList<>();
	/**
	 * When the list was written to its file.
	 */
	private ZonedDateTime savedAt;

	public MetadataList(MetadataType type, String folder, List<MetadataResource> components) {
		this.type = type;
		this.folder = folder;
		this.components = components;
	}
}
