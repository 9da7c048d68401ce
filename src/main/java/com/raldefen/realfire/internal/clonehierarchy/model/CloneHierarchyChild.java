/*
 * Groups the records of one child relationship of a parent record. It uses the subquery result set
 * passed in instead of querying again. Its children are record nodes of the child sobject built
 * from those rows. The label shows the relationship name, the child object and a
 * loaded-versus-total count.
 */
package com.raldefen.realfire.internal.clonehierarchy.model;

import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.sobject.ChildField;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public class CloneHierarchyChild extends CloneHierarchyBase {
	private String id;
	private String childField;
	private SobjectDetails sobj;
	private SfdcRecordSet records;
	private String sobjName;
	
	public CloneHierarchyChild(CloneHierarchyBase parent, String sobjName, String id, SfdcRecordSet records, String childField) {
		super(parent);

		this.sobjName = sobjName;
		this.id = id;
		this.records = records;
		this.childField = childField;
		
		// sobjName is the parent object, so childField is resolved among that object's child
		// relationships.
		sobj = conn.getObjectDetails(sobjName);
	}

	@Override
	protected StyledString getLabelInternal() {
		StyledString label = new StyledString(childField, StyledString.COUNTER_STYLER);
		label.append(" (" + getChildSobject() + ")", StyledString.COUNTER_STYLER);
		
		// The count appears only once children are loaded; for example, 20 rows loaded out of a
		// total of 35 gives "Contacts (Contact) [20 of 35]".
		if (children != null) {
			// a total of 1000 may just be the subquery limit, so the real count is unknown
			label.append(" [" +  children.size() + " of " + (records.getTotalSize() == 1000? "?" : records.getTotalSize()) + "]", 
					StyledString.QUALIFIER_STYLER);
		}
		
		return label;
	}
   
	public String getChildSobject() {
		return sobj.getChildField(childField).getChildSObject();
	}
	
	@Override
	protected String getImageId() {
		return "icons2/supertypes.png;icons2/supertypes_dark.png";
	}
	
	/**
	 * Each row of the supplied result set becomes one node, so the child count equals the number
	 * of rows the subquery returned.
	 */
	@Override
	protected List<CloneHierarchyBase> loadDetails(IProgressMonitor monitor) {
		List<CloneHierarchyBase> pars = new ArrayList<>();
		for (SfdcRecord rec: records.getRecords()) {
			ChildField cf = sobj.getChildField(childField);
			CloneHierarchyRecord node = new CloneHierarchyRecord(this, cf.getChildSObject(), rec, null);
			pars.add(node);
		}
		
		return pars;
	}

	/**
	 * Gives the field on the child object that refers back to the parent, as reported by the
	 * parent's child relationship metadata.
	 */
	public String getFieldInChild() {
		return sobj.getChildField(childField).getField();
	}

	public String getParentId() {
		return id;
	}

	@Override
	public String getSobjName() {
		return sobjName;
	}
}
