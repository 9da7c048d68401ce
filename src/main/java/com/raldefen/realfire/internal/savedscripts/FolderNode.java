/*
 * Builds a tree of folder names from slash-separated paths and turns any node back into its path.
 * addPath descends one path element per call and reuses a child whose name matches ignoring case,
 * so "Ops/Daily" and "ops/Weekly" share one "Ops" node. getPath walks parent links up to the root,
 * which adds nothing. A blank path is filed under a "<blank>" node whose path reads back as null.
 */
package com.raldefen.realfire.internal.savedscripts;

import com.raldefen.common.core.model.ChildrenProvider;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Node to represent Folders in Saved Scripts View. */
public class FolderNode implements ChildrenProvider<FolderNode>, UILabelProvider {
	public String name;
	public FolderNode parent;
	public List<FolderNode> children = new ArrayList<>();

	public FolderNode(FolderNode parent, String name) {
		this.parent = parent;
		this.name = name;
	}

	@Override
	public List<FolderNode> getChildren() {
		return children;
	}

	public void addPath(String path) {
		if (Dtils.isBlank(path))
			path = "<blank>";
		// Splitting "a/b/c" gives ["a","b","c"]: child "a" is found or made, and then it receives
		// "b/c".
		String[] elements = path.split("/");
		var folder = getOrCreateChild(elements[0]);
		if (elements.length > 1) {
			folder.addPath(Dtils.join(Arrays.asList(elements).subList(1, elements.length), "/"));
		}
	}

	private FolderNode getOrCreateChild(String string) {
		FolderNode child = findChild(string);
		if (child == null) {
			child = new FolderNode(this, string);
			children.add(child);
		}
		return child;
	}

	/**
	 * Names are compared lowercased, so the spelling added first is the one kept.
	 */
	public FolderNode findChild(String string) {
		for (FolderNode folder: children)
			if (folder.name.toLowerCase().equals(string.toLowerCase()))
				return folder;
		return null;
	}

	@Override
	public String getUILabel() {
		return name;
	}

	public String getPath() {
		// The root has no parent and an empty path, so its children's paths start without a slash.
		if (parent == null)
			return "";
		String parentPath = parent.getPath();
		String path = Dtils.isBlank(parentPath) ? name : parentPath + "/" + name;
		return Dtils.equalsIgnoreCase(path, "<blank>") ? null : path;
	}

	public void sortChildren() {
		children.sort(TypeUtils.compare(c -> c.name));
		for (FolderNode child: children)
			child.sortChildren();
	}

	public String getName() {
		return name;
	}
}
