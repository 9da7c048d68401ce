// Stand-in for the maker's Salesforce library (com.raldefen.common.sfdc), written from its callers in this project.
package com.raldefen.common.sfdc.model;

import java.util.Objects;

/** One listMetadata query: a type, and for a foldered type the folder. */
public class MetadataListReq {
	private MetadataType type;
	private String folder;

	public MetadataListReq(MetadataType type) {
		this(type, null);
	}

	public MetadataListReq(MetadataType type, String folder) {
		this.type = type;
		this.folder = folder;
	}

	public MetadataType getType() {
		return type;
	}

	public String getFolder() {
		return folder;
	}

	public String getKey() {
		return getKey(type, folder);
	}

	/** "Type" or "Type-Folder", e.g. "Report-Sales". */
	public static String getKey(MetadataType type, String folder) {
		return type.name() + (folder == null || folder.isBlank() ? "" : "-" + folder);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof MetadataListReq && getKey().equals(((MetadataListReq) obj).getKey());
	}

	@Override
	public int hashCode() {
		return Objects.hash(getKey());
	}

	@Override
	public String toString() {
		return getKey();
	}
}
