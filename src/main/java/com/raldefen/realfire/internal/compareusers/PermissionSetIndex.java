package com.raldefen.realfire.internal.compareusers;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.ui.MultiValueMap;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * PermissionSetIndex will take list of Users and build index of (UserId, PermSets) and
 * (PermSetId, UserIds) to provide efficient lookup for APIs to get UserId to PermsetId and vice versa at
 * later point of time. Use for one time use and don't persist data beyond as it may get out of sync
 * 
 */
public class PermissionSetIndex {

	// assigneeId, permissionSetId
	private MultiValueMap<String, String> byAssignee;
	/**
	 * Both maps hold the same pairs in reverse, so lookups work from either side. The data is only
	 * as current as the query below.
	 */
	private MultiValueMap<String, String> byPermissionSet;

	public PermissionSetIndex(SalesforceConnection sfdcConnection, List<UserRecord> users,
			IProgressMonitor monitor) {
		List<String> userIds = Dtils.mapValues(users, (u) -> u.getId());

		String query = "SELECT AssigneeId, PermissionSetId FROM PermissionSetAssignment WHERE "
				+ "AssigneeId in " + Utils.joinSqlList(userIds);

		SoqlQueryState state = sfdcConnection.queryAllRows(query, monitor);

		byAssignee = new MultiValueMap();
		byPermissionSet = new MultiValueMap();
		state.getRecords().forEach((r) -> {
			// One user can have many permission sets, and one permission set can have many users.
			// Each row adds one pair to each map.
			byAssignee.put(r.getString("AssigneeId"), r.getString("PermissionSetId"));
			byPermissionSet.put(r.getString("PermissionSetId"), r.getString("AssigneeId"));
		});
	}

	/**
	 * Returns the assignee ids recorded for this permission set among the queried users.
	 */
	public List<String> getLinkedIds(String permissionSetId) {
		return byPermissionSet.get2(permissionSetId);
	}
}
