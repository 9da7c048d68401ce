/*
 * Represents one record as a node in the clone-hierarchy tree. The constructor works out which
 * object type the node stands for: if the record was reached through a parent field, it is the
 * type that field points to, and otherwise it is the given sobjName. The label shows an optional
 * "field (object)> " prefix, then the record's name or id, then its non-blank extra fields in
 * brackets. Loading the details builds two group nodes for this record, parents first and then
 * children, and fetches each one. After a successful load the viewer is refreshed and expanded two
 * levels.
 */
package com.raldefen.realfire.internal.clonehierarchy.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.editor.queryeditor.PreviewFields;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public class CloneHierarchyRecord extends CloneHierarchyBase {

	private String sobjName;
	private SfdcRecord record;
	private String parentField;
	private String parentSobjName;
	private String effectiveSobjName;
	private SobjectDetails sobj;
	private CloneHierarchyChildren parentChildren;

	public CloneHierarchyRecord(CloneHierarchyBase parent, String sobjName, SfdcRecord record, String parentField) {
		super(parent);
		this.sobjName = sobjName;
		this.record = record;
		this.parentField = parentField;
		// parentSobjName stays null when there is no parent field, so the fallback below picks
		// sobjName. A record reached via field F of object A is therefore labeled and loaded as
		// the object that F refers to.
		if (Dtils.isNotBlank(parentField))
			parentSobjName = conn.getObjectDetails(sobjName).getParentField(parentField).getObjectName();

		effectiveSobjName = Dtils.firstNotBlank(parentSobjName, sobjName);
		sobj = conn.getObjectDetails(effectiveSobjName);
	}

	@Override
	protected StyledString getLabelInternal() {
		StyledString string = new StyledString();
		if (Dtils.isNotBlank(parentField)) {
			String objectName = conn.getObjectDetails(sobjName).getParentField(parentField).getObjectName();
			string.append(parentField + " (" + objectName + ")" + "> ", StyledString.COUNTER_STYLER);
		}
		// Takes the first name field of the effective type; if that value is blank, the record id
		// is shown instead.
		string.append(Dtils.firstNotBlank(record.getString(PreviewFields.nameFields(conn, effectiveSobjName).get(0)), record.getId()));

		// "Id" is appended only when no entry already matches it ignoring case, so Id is listed at
		// most once.
		List<String> list = Dtils.listOf(getAdditionalFields(effectiveSobjName));
		if (!Dtils.containsIgnoreCase(list, "Id"))
			list.add("Id");

		string.append(" [", StyledString.QUALIFIER_STYLER);
		// first stops a space from being written before the first field shown. Blank values are
		// skipped entirely, so if every value is blank the result is just "[]".
		boolean first = true;
		for (String field : list) {
			String fieldValue = record.getString(field);
			if (Dtils.isNotBlank(fieldValue)) {
				if (!first)
					string.append(" ");
				else
					first = false;
				string.append(field + "=", StyledString.QUALIFIER_STYLER).append(fieldValue);
			}
		}
		string.append("]", StyledString.QUALIFIER_STYLER);

		return string;
	}

	@Override
	protected String getImageId() {
		return "icons2/showCurrentFrame.png;icons2/showCurrentFrame_dark.png";
	}

	/**
	 * History-category objects show no expand arrow; every other type does.
	 */
	@Override
	public boolean hasChildren() {
		return !sobj.getObjectCategory().isHistory();
	}

	@Override
	protected List<CloneHierarchyBase> loadDetails(IProgressMonitor monitor) {
		List<CloneHierarchyBase> list = new ArrayList<CloneHierarchyBase>();
		// Both groups use the effective type and the record id, and both are fetched here inside
		// loadDetails with the same monitor.
		CloneHierarchyParents parents = new CloneHierarchyParents(this, effectiveSobjName, record.getId());
		parents.fetchDetails(null, null, monitor);
		list.add(parents);

		parentChildren = new CloneHierarchyChildren(this, effectiveSobjName, record.getId());
		parentChildren.fetchDetails(null, null, monitor);

		list.add(parentChildren);
		return list;
	}

	@Override
	protected void fireLoadingSuccess() {
		Utils.refreshViewer(viewer, this);
		// Expansion runs on the UI thread after the refresh, so the two group nodes and their
		// first level open together.
		Utils.runInUiThread(() -> viewer.expandToLevel(this, 2));
	}

	@Override
	protected void sortChildren() {
	}

	public SfdcRecord getRecord() {
		return record;
	}

	public String getEffectiveSobjName() {
		return effectiveSobjName;
	}

	/**
	 * Returns the effective type, not the sobjName passed to the constructor.
	 */
	@Override
	public String getSobjName() {
		return effectiveSobjName;
	}

}
