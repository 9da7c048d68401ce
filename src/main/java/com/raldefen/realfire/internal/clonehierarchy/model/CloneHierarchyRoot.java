/*
 * Top node of the clone-hierarchy tree, built from a list of record ids. Loading groups the ids by
 * key prefix through the connection and creates one object-type node for each distinct type. Each
 * of those nodes is given the full id list. After a successful load the tree is expanded two
 * levels on the UI thread.
 */
package com.raldefen.realfire.internal.clonehierarchy.model;

import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public class CloneHierarchyRoot extends CloneHierarchyBase {

	private List<String> ids;

	public CloneHierarchyRoot(List<String> ids) {
		super(null);
		this.ids = ids;
	}

	@Override
	protected StyledString getLabelInternal() {
		return new StyledString("Root");
	}

	@Override
	protected String getImageId() {
		return null;
	}

	@Override
	protected List<CloneHierarchyBase> loadDetails(IProgressMonitor monitor) {
		// Only the group keys are used here; every CloneHierarchySobject gets all the ids, not
		// only the ids in its own group.
		MultiMap map = conn.groupByKeyPrefix(ids, false);
		List<CloneHierarchyBase> list = new ArrayList<CloneHierarchyBase>();
		for (String sobjName : (Set<String>) map.keySet())
			list.add(new CloneHierarchySobject(this, sobjName, ids));

		return list;
	}

	@Override
	protected void fireLoadingSuccess() {
		super.fireLoadingSuccess();
		// Runs after the inherited success handling, so the expansion acts on the refreshed nodes.
		Utils.runInUiThread(() -> viewer.expandToLevel(this, 2));
	}

	@Override
	public String getSobjName() {
		// Null because the root spans several object types.
		return null;
	}

}
