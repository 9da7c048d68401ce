package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.bulkassigner.groups.model.GroupAssignmentInfo;
import com.raldefen.realfire.internal.bulkassigner.groups.model.GroupSet;
import com.raldefen.realfire.internal.connection.model.query.GroupRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Reads and writes the GroupMember rows that put users into public groups and queues. The groups of
 * each group type are cached until clearCache.
 */
public class GroupAssignmentService {
	private SalesforceConnection connection;
	private Map<String, List<GroupRecord>> groupsByType = new HashMap<>();

	public GroupAssignmentService(SalesforceConnection connection) {
		this.connection = connection;
	}

	public void clearCache() {
		groupsByType.clear();
	}

	/**
	 * The groups of the set's type and the users' current memberships in them. Users are queried
	 * in batches to keep each query short.
	 */
	public GroupAssignmentInfo loadAssignmentInfo(GroupSet groupSet, List<UserRecord> users, IProgressMonitor monitor) {
		String typeFilter = Dtils.joinAsInClause(Dtils.listOf(groupSet.getGroupType()));
		List<GroupRecord> groups = groupsByType.get(groupSet.getGroupType());
		if (groups == null) {
			groups = connection.queryAllRows("select Id, Name, DeveloperName, Type from Group where Type in "
					+ typeFilter + " order by Name", monitor).getRecords().stream().map(r -> (GroupRecord) r)
					.collect(Collectors.toList());
			groupsByType.put(groupSet.getGroupType(), groups);
		}

		GroupAssignmentInfo info = new GroupAssignmentInfo().setGroups(groups);
		for (List<UserRecord> batch : Lists.partition(users, 200)) {
			if (monitor.isCanceled()) {
				break;
			}
			info.getAssignments().addAll(connection.queryAllRows(
					"select Id, GroupId, UserOrGroupId from GroupMember where Group.Type in " + typeFilter
							+ " and UserOrGroupId in " + Dtils.joinAsInClause(Dtils.mapValues(batch, UserRecord::getId)),
					monitor).getRecords());
		}
		return info;
	}

	/**
	 * Changes are GroupMember records: those marked deleted are removed, those without an id are
	 * inserted. Failures are left on each record as its errors.
	 */
	public void saveAssignments(List<SfdcRecord> changes, IProgressMonitor monitor) {
		SobjectDetails details = connection.getObjectDetailsCached("GroupMember", monitor);
		List<SfdcRecord> deletes = changes.stream().filter(SfdcRecord::isDeleted).collect(Collectors.toList());
		List<SfdcRecord> inserts = changes.stream().filter(r -> !r.isDeleted() && !r.hasId()).collect(Collectors.toList());
		if (!deletes.isEmpty()) {
			connection.deleteRecords(new SfdcRecordSet(details, deletes), monitor);
		}
		if (!inserts.isEmpty()) {
			connection.insertRecords(new SfdcRecordSet(details, inserts), monitor);
		}
	}
}
