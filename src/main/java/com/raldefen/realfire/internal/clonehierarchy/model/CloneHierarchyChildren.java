/*
 * Groups the child relationships of one record. Loading runs the batched child-relationship
 * queries for that record and turns each subquery column that holds a result set into a
 * CloneHierarchyChild. Each group is loaded at once from its returned rows, so both levels are
 * filled in a single pass.
 */
package com.raldefen.realfire.internal.clonehierarchy.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public class CloneHierarchyChildren extends CloneHierarchyBase {
	private String sobjName;
	private String id;
	private SobjectDetails sobj;

	public CloneHierarchyChildren(CloneHierarchyBase parent, String sobjName, String id) {
		super(parent);
		this.sobjName = sobjName;
		
		sobj = conn.getObjectDetails(sobjName);
		this.id = id;
	}

	@Override
	protected StyledString getLabelInternal() {
		StyledString label =  new StyledString("Children");

		if (children != null) {
			label.append(" [" + children.size() + "]", StyledString.QUALIFIER_STYLER);
		}
		
		return label;
	}
	   
	@Override
	protected String getImageId() {
		return "icons2/subtypes.png;icons2/subtypes_dark.png";
	}
	
	@Override
	protected List<CloneHierarchyBase> loadDetails(IProgressMonitor monitor) {
		List<String> queries = getChildRecordSoqls(sobjName, Dtils.listOf(id), monitor);
		
		List<CloneHierarchyBase> pars = new ArrayList<>();
		for (String query: queries) {
			SfdcRecordSet records = conn.executeSoql(new SoqlQueryState(conn, query), monitor);
			
			for (SfdcRecord rec: records.getRecords()) {
				// Each query returns one row for the single id, with one column per subquery;
				// groups from every batch end up in one list.
				for (String childField: rec.getValues().keySet()) {
					Object colval = rec.getValue(childField);
					// Null values and plain field values are skipped, leaving only subquery result
					// sets.
					if (colval == null || !(colval instanceof SfdcRecordSet))
						continue;

					CloneHierarchyChild node = new CloneHierarchyChild(this, sobj.getName(), id, (SfdcRecordSet)colval, childField);
					pars.add(node);
					
					// Fills the group's record nodes right away from the rows already returned; no
					// further query is made.
					node.fetchDetails(monitor);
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
