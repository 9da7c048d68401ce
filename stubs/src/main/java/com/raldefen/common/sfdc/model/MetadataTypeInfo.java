// Stand-in for the maker's Salesforce library (com.raldefen.common.sfdc), written from its callers in this project.
package com.raldefen.common.sfdc.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What describeMetadata tells of a type: directory, file suffix, meta file, folders and parent. The
 * flags hold M (has -meta.xml), F (lives in folders), C (child of the related type), O (folder type
 * of the related type), B (bundle directory), S (settings file), W (wildcard), E (parent listed only
 * through its children) and D (deprecated).
 */
public class MetadataTypeInfo {
	private String name;
	private String folder;
	private String extn;
	private String flags;
	private String related;
	private String xmlTag;
	private List<MetadataTypeInfo> children = new ArrayList<>();

	public MetadataTypeInfo(String name, String folder, String extn, String flags, String related, String xmlTag) {
		this.name = name;
		this.folder = folder;
		this.extn = extn;
		this.flags = flags;
		this.related = related;
		this.xmlTag = xmlTag;
	}

	public String getName() {
		return name;
	}

	public String getFolder() {
		return folder;
	}

	public String getExtn() {
		return extn;
	}

	public boolean isHasMetaXml() {
		return is('M');
	}

	public boolean isInFolders() {
		return is('F');
	}

	public String getParentName() {
		return is('C') ? related : null;
	}

	/** For a folder type, the type of the components it holds. */
	public String getFolderedTypeName() {
		return is('O') ? related : null;
	}

	/** The element that holds a child component inside its parent's file. */
	public String getXmlTag() {
		return xmlTag;
	}

	public List<MetadataTypeInfo> getChildren() {
		return children;
	}

	public boolean is(char flag) {
		return flags.indexOf(flag) >= 0;
	}

	public String getLabel() {
		return name.replaceAll("(?<=[a-z0-9])(?=[A-Z])", " ");
	}

	public String getEffectiveLabel() {
		return getLabel() + (is('D') ? " (Deprecated)" : "");
	}

	@Override
	public String toString() {
		return name + " [folder=" + folder + ", suffix=" + extn + ", flags=" + flags + ", parent=" + getParentName() + "]";
	}
}
