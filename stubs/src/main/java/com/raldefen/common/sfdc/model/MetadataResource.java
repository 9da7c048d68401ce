// Stand-in for the maker's Salesforce library (com.raldefen.common.sfdc), written from its callers in this project.
package com.raldefen.common.sfdc.model;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import com.raldefen.common.core.model.ChildrenProvider;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.sforce.soap.metadata.FileProperties;

/**
 * One metadata component as listMetadata describes it. Setting the full name of a typed resource
 * also sets its file name, its name (the last part of the file name, e.g. "Foo.cls") and its parent
 * (the folder of a foldered component or the parent of a child one). The transient fields serve
 * the compare views only.
 */
public class MetadataResource implements ChildrenProvider<MetadataResource> {
	private MetadataType type;
	private String fullName;
	private String fileName;
	private String name;
	private String parent;
	private String namespace;
	private String id;
	private String createdById;
	private String createdByName;
	private ZonedDateTime createdDate;
	private String lastModifiedById;
	private String lastModifiedByName;
	private ZonedDateTime lastModifiedDate;
	private transient DiffStatus diffStatus;
	private transient MetadataResource otherResource;
	private transient MetadataResource parentResource;
	private transient List<MetadataResource> children;

	public MetadataResource() {
	}

	public MetadataResource(MetadataType type, String fullName) {
		this.type = type;
		setFullName(fullName);
	}

	/** A component as listMetadata or a retrieve describes it. */
	public MetadataResource(MetadataType type, FileProperties p) {
		this(type, p.getFullName());
		namespace = p.getNamespacePrefix();
		id = p.getId();
		createdById = p.getCreatedById();
		createdByName = p.getCreatedByName();
		createdDate = toDateTime(p.getCreatedDate());
		lastModifiedById = p.getLastModifiedById();
		lastModifiedByName = p.getLastModifiedByName();
		lastModifiedDate = toDateTime(p.getLastModifiedDate());
	}

	private static ZonedDateTime toDateTime(Calendar c) {
		return c == null ? null : ZonedDateTime.ofInstant(c.toInstant(), ZoneOffset.UTC);
	}

	public MetadataType getType() {
		return type;
	}

	public MetadataResource setType(MetadataType type) {
		this.type = type;
		return this;
	}

	public String getFullName() {
		return fullName;
	}

	public MetadataResource setFullName(String fullName) {
		this.fullName = fullName;
		if (type != null && fullName != null) {
			fileName = MetadataUtils.getFileName(type, fullName);
			name = type.isFolderType() ? fullName : fileName.substring(fileName.lastIndexOf('/') + 1);
			parent = type.isChild() ? fullName.substring(0, Math.max(0, fullName.indexOf('.')))
					: type.isFolderedType() && fullName.contains("/") ? fullName.substring(0, fullName.lastIndexOf('/')) : null;
		}
		return this;
	}

	public String getFileName() {
		return fileName;
	}

	public MetadataResource setFileName(String fileName) {
		this.fileName = fileName;
		return this;
	}

	public String getName() {
		return name;
	}

	public MetadataResource setName(String name) {
		this.name = name;
		return this;
	}

	public String getParent() {
		return parent;
	}

	public MetadataResource setParent(String parent) {
		this.parent = parent;
		return this;
	}

	public String getNamespace() {
		return namespace;
	}

	public MetadataResource setNamespace(String namespace) {
		this.namespace = namespace;
		return this;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCreatedById() {
		return createdById;
	}

	public String getCreatedByName() {
		return createdByName;
	}

	public ZonedDateTime getCreatedDate() {
		return createdDate;
	}

	public String getLastModifiedById() {
		return lastModifiedById;
	}

	public String getLastModifiedByName() {
		return lastModifiedByName;
	}

	public ZonedDateTime getLastModifiedDate() {
		return lastModifiedDate;
	}

	public MetadataResource setLastModifiedDate(ZonedDateTime lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
		return this;
	}

	/** "Type-FullName", e.g. "ApexClass-Foo". */
	public String getUniqueKey() {
		return type.name() + "-" + fullName;
	}

	public String getUILabel() {
		return fullName;
	}

	public boolean isFolder() {
		return type != null && type.isFolderType();
	}

	public boolean isProfileOrPermset() {
		return type == MetadataType.Profile || type == MetadataType.PermissionSet;
	}

	public DiffStatus getDiffStatus() {
		return diffStatus;
	}

	public void setDiffStatus(DiffStatus diffStatus) {
		this.diffStatus = diffStatus;
	}

	public MetadataResource getOtherResource() {
		return otherResource;
	}

	public void setOtherResource(MetadataResource otherResource) {
		this.otherResource = otherResource;
	}

	public void setParentResource(MetadataResource parentResource) {
		this.parentResource = parentResource;
	}

	@Override
	public List<MetadataResource> getChildren() {
		return children == null ? Collections.emptyList() : children;
	}

	public void addChild(MetadataResource child) {
		if (children == null) {
			children = new ArrayList<>();
		}
		children.add(child);
	}

	public void clearChildren() {
		children = null;
	}

	/** Same type and full name, ignoring case. */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof MetadataResource && ((MetadataResource) obj).type == type
				&& fullName != null && fullName.equalsIgnoreCase(((MetadataResource) obj).fullName);
	}

	@Override
	public int hashCode() {
		return (type == null ? 0 : type.hashCode()) * 31 + (fullName == null ? 0 : fullName.toLowerCase().hashCode());
	}

	@Override
	public String toString() {
		return type + ": " + fullName;
	}
}
