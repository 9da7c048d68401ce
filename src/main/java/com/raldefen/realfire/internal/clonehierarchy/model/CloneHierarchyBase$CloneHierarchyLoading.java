package com.raldefen.realfire.internal.clonehierarchy.model;

import org.eclipse.jface.viewers.StyledString;

/**
 * Placeholder node shown while another node loads. It has no children, and getLoader returns
 * itself, so placeholders never nest.
 */
public class CloneHierarchyBase$CloneHierarchyLoading extends CloneHierarchyBase {

	public CloneHierarchyBase$CloneHierarchyLoading() {
		super(null);
	}

	@Override
	public StyledString getLabelInternal() {
		return new StyledString("Loading...");
	}

	@Override
	protected String getImageId() {
		return "icons2/buildLoadChanges.png";
	}

	@Override
	public Object getLoader() {
		return this;
	}

	@Override
	public boolean hasChildren() {
		return false;
	}

	public boolean isChildrenAvailable() {
		return true;
	}

	@Override
	public String getSobjName() {
		return null;
	}
}
