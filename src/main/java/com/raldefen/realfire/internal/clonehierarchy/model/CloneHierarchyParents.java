/*
 * Groups the parent records referenced by one record. Loading runs the batched parent-relationship
 * queries and creates a record node for every non-null column that resolves to a parent field of
 * the object. Each node wraps the nested parent record and keeps the relationship name. Because
 * each batch holds different relationships, each referencing relationship yields its own node.
 */
package com.raldefen.realfire.internal.clonehierarchy.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.model.ParentField;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public class CloneHierarchyParents extends CloneHierarchyBase {
	private String sobjName;
	private String id;
	private SobjectDetails sobj;
	
	public CloneHierarchyParents(CloneHierarchyBase parent, String sobjName, String id) {
		super(parent);
		this.sobjName = sobjName;
		
		sobj = conn.getObjectDetails(sobjName);
		this.id = id;
	}

	@Override
	protected StyledString getLabelInternal() {
		StyledString label =  new StyledString("Parents");

		if (children != null) {
			label.append(" [" + children.size() + "]", StyledString.QUALIFIER_STYLER);
		}
		
		return label;
	}
   
	@Override
	protected String getImageId() {
		return "icons2/supertypes.png;icons2/supertypes_dark.png";
	}
	
	@Override
	protected List<CloneHierarchyBase> loadDetails(IProgressMonitor monitor) {
		List<String> queries = getParentRecordSoqls(sobjName, Dtils.listOf(id), monitor);
		
		List<CloneHierarchyBase> pars = new ArrayList<>();
		for (String query: queries) {
			SfdcRecordSet records = conn.executeSoql(new SoqlQueryState(conn, query), monitor);
			
			for (SfdcRecord rec: records.getRecords()) {
				// Columns that do not resolve to a parent field, such as the object's own fields,
				// are skipped, and null lookups produce no node.
				for (String parentField: rec.getValues().keySet()) {
					Object colval = rec.getValue(parentField);
					if (colval == null)
						continue;
					
					ParentField pf = sobj.getParentField(parentField);
					if (pf != null) {
						// The value of a relationship column is the nested parent record; the node
						// receives this object's name and the relationship name.
						CloneHierarchyRecord node = new CloneHierarchyRecord(this, sobj.getName(), (SfdcRecord)colval, parentField);
						pars.add(node);
					}
				}
			}
		}
		
		return pars;
	}

	@Override
	public String getSobjName() {
		return sobjName;
	}
}
