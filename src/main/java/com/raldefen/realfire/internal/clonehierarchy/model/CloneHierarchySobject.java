/*
 * A tree node that groups the records of one object type under the root. The constructor looks up
 * the type's details once. Loading hands the type name and id list to the inherited getRecords.
 * The label reads "Plural label (ApiName)", followed by a child count in brackets once children
 * exist.
 */
package com.raldefen.realfire.internal.clonehierarchy.model;

import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public class CloneHierarchySobject extends CloneHierarchyBase {

	private List<String> ids;
	private String sobjName;
	private SobjectDetails sobj;

	public CloneHierarchySobject(CloneHierarchyBase parent, String sobjName, List<String> ids) {
		super(parent);
		this.sobjName = sobjName;
		this.ids = ids;
		this.sobj = conn.getObjectDetails(sobjName);
	}

	@Override
	protected StyledString getLabelInternal() {
		StyledString string = new StyledString(sobj.getLabelPlural());
		string.append(" (" + sobj.getName() + ")", StyledString.QUALIFIER_STYLER);
		// children is null before loading, so no count is shown rather than "[0]". Once three
		// records have loaded, the label ends in " [3]".
		if (children != null)
			string.append(" [" + children.size() + "]", StyledString.QUALIFIER_STYLER);
		return string;
	}

	@Override
	protected String getImageId() {
		return "object_standard.png";
	}

	@Override
	protected List<CloneHierarchyBase> loadDetails(IProgressMonitor monitor) {
		return getRecords(sobjName, ids, monitor);
	}

	@Override
	public String getSobjName() {
		return sobjName;
	}

	public List<String> getIds() {
		return ids;
	}
}
