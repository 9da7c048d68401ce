/*
 * Reads and writes tab visibility settings, stored as PermissionSetTabSetting records, for one
 * connection. Tab definitions are held in a name-keyed cache that is loaded on demand.
 * getTabSecurityInfo clears that cache, reloads the tabs, and queries the existing settings for
 * the given prosets, turning each row into a TabAssignment bound to this connection.
 * saveAssignments sends the changes in up to three batches (deletes, updates, inserts) and writes
 * per-record errors or ids back onto the same TabAssignment objects, so callers holding them see
 * the outcome.
 */
package com.raldefen.realfire.internal.compareprosets.tabs;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.compareprosets.tabs.model.TabAssignment;
import com.raldefen.realfire.internal.compareprosets.tabs.model.TabSecurityInfo;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.query.TabRecord;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

public class TabAssignmentService {

	private SalesforceConnection connection;
	private Map<String,TabRecord> tabCache;

	public TabAssignmentService(SalesforceConnection connection) {
		this.connection = connection;
	}

	public void clearCache() {
		tabCache = null;
	}

	/**
	 * A true refresh forces a reload even when a map is already cached.
	 */
	private Map<String, TabRecord> getTabMap(boolean refresh, IProgressMonitor monitor) {
		if (tabCache == null || refresh) {
			loadTabs(monitor);
		}
		return tabCache;
	}

	/**
	 * A later tab with the same name replaces an earlier one; tabCache is assigned only after the
	 * loop finishes.
	 */
	private void loadTabs(IProgressMonitor monitor) {
		Map<String,TabRecord> map = Dtils.newMapIgnoreCase();
		for (TabRecord tab : connection.getMetadataQueries().getTabs(true, monitor)) {
			map.put(tab.getName(), tab);
		}
		tabCache = map;
	}
	
	/**
	 * Tabs are returned sorted by label, not by name.
	 */
	public List<TabRecord> getTabs(boolean refresh, IProgressMonitor monitor) {
		return getTabMap(refresh,monitor).values().stream()
		.sorted(TypeUtils.compare(t -> t.getLabel()))
		.collect(Collectors.toList());
	}

	public TabSecurityInfo getTabSecurityInfo(List<Proset> prosets, boolean refresh, IProgressMonitor monitor) {
		// Clearing the cache first means tabs are reloaded on every call, even when refresh is
		// false.
		clearCache();
		TabSecurityInfo info = new TabSecurityInfo();
		info.setEntities(getTabs(refresh,monitor));
		info.setProsets(prosets);
		
		String sql = "select Id, ParentId, Name, Visibility from PermissionSetTabSetting";
		// ParentId holds each proset's permset id, so only settings belonging to the given prosets
		// are fetched.
		String parentIds = Utils.joinSqlList(Dtils.mapValues(prosets,p -> p.getPermsetId()));
		sql += " where ParentId in " + parentIds;
		info.setAssignments(connection.queryAllRows(sql,monitor).getRecords().stream()
		.map(r -> toTabAssignment(r))
		.filter(p -> p != null)
		.collect(Collectors.toList()));
		return info;
	}

	private TabAssignment toTabAssignment(SfdcRecord record) {
	    // A Visibility of "DefaultOn" in any case gives defaultOn true; any other value, including
	    // null, gives false.
	    TabAssignment info = new TabAssignment(record.getId(),
					    record.getString("Name"),
					    record.getString("ParentId"),
					    "DefaultOn".equalsIgnoreCase(record.getString("Visibility")));
	    info.setConnection(connection);
	    return info;
	}

	/**
	 * Only assignments with an id can be deleted or updated; those without one are inserted unless
	 * they are flagged deleted. An error on a record is copied onto its assignment, and a success
	 * copies the record id back.
	 */
	public void saveAssignments(List<TabAssignment> changes, IProgressMonitor monitor) {
		SobjectDetails obj = connection.getObjectDetailsCached("PermissionSetTabSetting", monitor);

		// first delete the existing assignments that were marked as deleted
		List<SfdcRecord> recordsToDelete = changes.stream()
		.filter(f -> f.getId() != null && f.isDeleted() )
		.map(f -> {
		    SfdcRecord record = new SfdcRecord().setId(f.getId());
		    // The assignment rides along as record data, so results can be mapped back to it after
		    // the batch call.
		    record.setData(f);
		    return record;
		})
		.collect(Collectors.toList());

		if (!recordsToDelete.isEmpty()) {
			SfdcRecordSet records = new SfdcRecordSet(obj, recordsToDelete);
		    connection.deleteRecords(records,monitor);
		    
			for (SfdcRecord record : recordsToDelete) {
			    if (!record.getErrors().isEmpty()) {
			    	((TabAssignment)record.getData()).setErrors(record.getErrors());
			    }
			}
		}
		
		// Update visibility of the existing assignments
		List<SfdcRecord> recordsToUpdate = changes.stream()
		.filter(f -> f.getId() != null && !f.isDeleted() )
		.map(f -> {
		    SfdcRecord record = new SfdcRecord();
		    record.setId(f.getId());
		    // Visibility is written with the same two values that toTabAssignment reads.
		    record.updateField("Visibility", f.isDefaultOn() ? "DefaultOn" : "DefaultOff");
		    record.setData(f);
		    return record;
		})
		.collect(Collectors.toList());
		
		if (!recordsToUpdate.isEmpty()) {
			SfdcRecordSet records = new SfdcRecordSet(obj, recordsToUpdate);
		    connection.updateRecords(records,monitor);
		    
			for (SfdcRecord record : recordsToUpdate) {
			    if (!record.getErrors().isEmpty()) {
			    	((TabAssignment)record.getData()).setErrors(record.getErrors());
			    }
			    else {
			    	((TabAssignment)record.getData()).setId(record.getId());
			    }
			}
		}
		
		// Create the new assignments, which get their record id on insert
		List<SfdcRecord> recordsToNew = changes.stream()
		.filter(f -> f.getId() == null && !f.isDeleted() )
		.map(f -> {
		    SfdcRecord record = new SfdcRecord();
		    // ParentId comes from the assignment's proset id, which holds the permset id that the
		    // query filtered on.
		    record.setNewValue("ParentId", f.getProsetId());
		    record.setNewValue("Name", f.getTabName());
		    record.setNewValue("Visibility", f.isDefaultOn() ? "DefaultOn" : "DefaultOff");
		    record.setNew(true);
		    record.setData(f);
		    return record;
		})
		.collect(Collectors.toList());

		if (!recordsToNew.isEmpty()) {
			SfdcRecordSet records = new SfdcRecordSet(obj, recordsToNew);
		    connection.insertRecords(records,monitor);
		    
			for (SfdcRecord record : recordsToNew) {
			    if (!record.getErrors().isEmpty()) {
			    	((TabAssignment)record.getData()).setErrors(record.getErrors());
			    }
			    else {
			    	((TabAssignment)record.getData()).setId(record.getId());
			    }
			}
		}
	}
}
