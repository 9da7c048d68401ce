/*
 * Holds one node of a record tree. The id and parent id are fixed when the node is built, while
 * the parent link, the children and the record are filled in later through setParent, addChild and
 * setRecord. Hashing and equality both use the id without regard to case.
 */
package com.raldefen.realfire.internal.view.hierarchy;

import com.raldefen.common.core.model.ChildrenProvider;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * One record of a record hierarchy. Nodes are equal when their ids are, ignoring case.
 */
public class HierarchyNode implements ChildrenProvider<HierarchyNode> {

	private final String id;
	private final String parentId;
	private HierarchyNode parent;
	private final List<HierarchyNode> children = new ArrayList<>();
	private SfdcRecord record;

	public HierarchyNode(String id, String parentId) {
		this.id = id;
		this.parentId = parentId;
	}

	public String getId() {
		return id;
	}

	public String getParentId() {
		return parentId;
	}

	public HierarchyNode getParent() {
		return parent;
	}

	public void setParent(HierarchyNode parent) {
		this.parent = parent;
	}

	@Override
	public List<HierarchyNode> getChildren() {
		return children;
	}

	/**
	 * The child's parent link is not set here; setParent does that separately. Adding the same
	 * child twice keeps both entries.
	 */
	public void addChild(HierarchyNode child) {
		children.add(child);
	}

	public SfdcRecord getRecord() {
		return record;
	}

	public void setRecord(SfdcRecord record) {
		this.record = record;
	}

	@Override
	public int hashCode() {
		// Lowercasing keeps the hash consistent with equalsIgnoreCase in equals, e.g. "001AB" and
		// "001ab" get the same hash.
		return id == null ? 0 : id.toLowerCase().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// A null id makes this false for every argument, the node itself included.
		return obj instanceof HierarchyNode && id != null && id.equalsIgnoreCase(((HierarchyNode) obj).id);
	}
}
