/*
 * Groups the chosen users by connection. For each connection it either reads the User fields or
 * queries the permission records that the Profile and Permission Sets assigned to those users
 * grant for the chosen item type. Both paths fill two maps shared across connections: items, keyed
 * by item name in first-seen order, and values, keyed by connection id, user id and item name.
 * fetch then pairs every user with every collected item to make one AccessEntry each, and wraps
 * them in a UserPermissionMatrix.
 */
package com.raldefen.realfire.internal.compareusers;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.compareusers.model.CompareUsersBaseAccess;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.TabRecord;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.prosetgroups.model.ProsetType;
import com.raldefen.realfire.internal.usersmgmt.model.SetupEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Reads, per connection of the selected users, the users' field values or the access their Profile
 * and Permission Sets grant for one item type, and builds the comparison matrix.
 */
public class DetailsFetcher {
	/**
	 * Field types that are left out of both the item list and the select list in details mode.
	 */
	private static final List<String> UNQUERYABLE_TYPES = Dtils.listOf("address", "location", "base64");

	public UserPermissionMatrix fetch(List<UserRecord> users, List<SobjectSummary> objects, ItemType mode,
			IProgressMonitor monitor) {
		// Object and field queries filter on the selected objects' names, so those two modes need
		// a selection; every other mode ignores the objects list.
		if ((mode == ItemType.objects || mode == ItemType.fields) && (objects == null || objects.isEmpty()))
			throw new BusinessException("Please select one or more Objects and try again");

		// Insertion order keeps connections in the order of their first user, so they are queried
		// in that order.
		Map<SalesforceConnection, List<UserRecord>> byConnection = new LinkedHashMap<>();
		users.forEach(u -> byConnection.computeIfAbsent(u.getConnection(), c -> new ArrayList<>()).add(u));

		Map<String, SecurityItem> items = new LinkedHashMap<>();
		Map<String, Object> values = new HashMap<>();
		for (Map.Entry<SalesforceConnection, List<UserRecord>> e : byConnection.entrySet()) {
			// On cancel the remaining connections are skipped, but the matrix is still built. In
			// access modes their users get empty access objects for every collected item; in
			// details mode their values are null.
			if (monitor.isCanceled())
				break;
			monitor.subTask(e.getKey().getName());
			if (mode == ItemType.details)
				fetchUserFields(e.getKey(), e.getValue(), items, values, monitor);
			else
				fetchAccess(e.getKey(), e.getValue(), mode, objects, items, values, monitor);
		}

		// Entries follow the users' order, and within each user the items' first-seen order.
		// Example: 2 users and 3 items give 6 entries.
		List<AccessEntry> entries = new ArrayList<>();
		for (UserRecord user : users) {
			for (SecurityItem item : items.values()) {
				String key = key(user.getConnection(), user.getId(), item.getName());
				// In access modes computeIfAbsent also stores the empty access object it creates,
				// so a user with no grants shows empty letters rather than null.
				Object value = mode == ItemType.details ? values.get(key)
						: values.computeIfAbsent(key, k -> new CompareUsersBaseAccess());
				entries.add(new AccessEntry(user.getConnection(), user.getId(), item.getName(), value));
			}
		}
		return new UserPermissionMatrix(mode, users, new ArrayList<>(items.values()), entries);
	}

	/**
	 * Example: connection id "c1", user "u1", item "Account" gives "c1-u1-Account". The connection
	 * id keeps the same user and item apart across connections.
	 */
	private String key(SalesforceConnection conn, String userId, String item) {
		return conn.getId() + "-" + userId + "-" + item;
	}

	private void fetchUserFields(SalesforceConnection conn, List<UserRecord> users, Map<String, SecurityItem> items,
			Map<String, Object> values, IProgressMonitor monitor) {
		List<SobjectField> fields = conn.getObjectDetails("User")
				.getFields(f -> !UNQUERYABLE_TYPES.contains(f.getType()));
		// putIfAbsent keeps the label from the first connection processed when several connections
		// share a field name.
		fields.forEach(f -> items.putIfAbsent(f.getName(), new SecurityItem(f.getName(), f.getLabel())));
		// One query per connection covers all of its users, with their ids joined into an
		// in-clause.
		String soql = "select " + fields.stream().map(SobjectField::getName).collect(Collectors.joining(", "))
				+ " from User where Id in " + Dtils.joinAsInClause(Dtils.mapValues(users, UserRecord::getId));
		// Each value is stored under the id the result record carries, one entry per queried
		// field.
		for (SfdcRecord r : conn.queryAllRows(soql, monitor).getRecords()) {
			for (SobjectField f : fields)
				values.put(key(conn, r.getId(), f.getName()), r.getValue(f.getName()));
		}
	}

	private void fetchAccess(SalesforceConnection conn, List<UserRecord> users, ItemType mode,
			List<SobjectSummary> objects, Map<String, SecurityItem> items, Map<String, Object> values,
			IProgressMonitor monitor) {
		// Profiles and Permission Sets of the connection, keyed by permission set id. The grants
		// callback adds a placeholder, labelled with the id, for any id missing here.
		Map<String, Proset> prosets = new HashMap<>();
		conn.getConnectionMetadata().getProsets(false, monitor).forEach(p -> prosets.put(p.getPermsetId(), p));
		// getLinkedIds is used to turn one permission set id into the ids of the users it is
		// linked to.
		PermissionSetIndex index = new PermissionSetIndex(conn, users, monitor);
		// Subquery of the permission sets assigned to these users. Every access query below uses
		// it as its ParentId or Id filter.
		String assigned = "(select PermissionSetId from PermissionSetAssignment where AssigneeId in "
				+ Dtils.joinAsInClause(Dtils.mapValues(users, UserRecord::getId)) + ")";

		// Spreads one permission set row onto each linked user. It creates that user's access
		// object for the item if needed and adds the set as a source. Empty letters still create
		// the object, but CompareUsersBaseAccess adds no source for them.
		Grants grants = (permsetId, item, access) -> {
			Proset proset = prosets.computeIfAbsent(permsetId, id -> new Proset().setConnection(conn)
					.setPermsetId(id).setId(id).setLabel(id).setType(ProsetType.permset));
			for (String userId : index.getLinkedIds(permsetId)) {
				((CompareUsersBaseAccess) values.computeIfAbsent(key(conn, userId, item),
						k -> new CompareUsersBaseAccess())).addSource(proset, access);
			}
		};

		switch (mode) {
		case objects:
			List<String> names = Dtils.mapValues(objects, SobjectSummary::getName);
			// Every selected object gets a row up front, even if no assigned set grants anything
			// on it.
			objects.forEach(o -> items.putIfAbsent(o.getName(), new SecurityItem(o.getName(), o.getUILabel())));
			for (SfdcRecord r : query(conn, "select ParentId, SobjectType, PermissionsCreate, PermissionsRead, "
					+ "PermissionsEdit, PermissionsDelete, PermissionsViewAllRecords, PermissionsModifyAllRecords "
					+ "from ObjectPermissions where ParentId in " + assigned + " and SobjectType in "
					+ Dtils.joinAsInClause(names), monitor)) {
				// Letters follow C R U D V M. Example: read and edit only give "RU".
				String access = flag(r, "PermissionsCreate", "C") + flag(r, "PermissionsRead", "R")
						+ flag(r, "PermissionsEdit", "U") + flag(r, "PermissionsDelete", "D")
						+ flag(r, "PermissionsViewAllRecords", "V") + flag(r, "PermissionsModifyAllRecords", "M");
				grants.grant(r.getString("ParentId"), r.getString("SobjectType"), access);
			}
			break;

		case fields:
			for (SfdcRecord r : query(conn, "select ParentId, Field, PermissionsRead, PermissionsEdit from FieldPermissions "
					+ "where ParentId in " + assigned + " and SobjectType in "
					+ Dtils.joinAsInClause(Dtils.mapValues(objects, SobjectSummary::getName)), monitor)) {
				String field = r.getString("Field");
				items.putIfAbsent(field, new SecurityItem(field, field));
				// Edit implies read here: edit gives "RU", read alone gives "R", neither gives "".
				String edit = flag(r, "PermissionsEdit", "RU");
				grants.grant(r.getString("ParentId"), field, edit.isEmpty() ? flag(r, "PermissionsRead", "R") : edit);
			}
			break;

		case SystemPerms:
			List<String> perms = conn.getConnectionMetadata().getSystemPermissions();
			// The label drops the "Permissions" prefix. Example: "PermissionsModifyAllData"
			// becomes "ModifyAllData".
			perms.forEach(p -> items.putIfAbsent(p, new SecurityItem(p, StringUtils.removeStart(p, "Permissions"))));
			// With no permissions the select list would be empty, so the query is skipped.
			if (perms.isEmpty())
				break;
			// Each row is one permission set. Every permission column becomes a grant of "A" when
			// true, or "" when not.
			for (SfdcRecord r : query(conn, "select Id, " + String.join(", ", perms) + " from PermissionSet where Id in "
					+ assigned, monitor)) {
				for (String p : perms)
					grants.grant(r.getId(), p, flag(r, p, "A"));
			}
			break;

		case Tabs:
			for (SfdcRecord r : query(conn, "select ParentId, Name, Visibility from PermissionSetTabSetting where ParentId in "
					+ assigned, monitor)) {
				String name = r.getString("Name");
				TabRecord tab = conn.getAsyncManager().findTab(name);
				// The label comes from the connection's tab list and falls back to the raw name
				// when the tab is not found.
				items.putIfAbsent(name, new SecurityItem(name, tab == null ? name : tab.getUILabel()));
				String visibility = r.getString("Visibility");
				// "DefaultOn" becomes "O" and "DefaultOff" becomes "N", ignoring case. Any other
				// visibility becomes "", which adds no source.
				grants.grant(r.getString("ParentId"), name,
						"DefaultOn".equalsIgnoreCase(visibility) ? "O" : "DefaultOff".equalsIgnoreCase(visibility) ? "N" : "");
			}
			break;

		default:
			// Reached for the setup-entity types. The map is keyed by setup entity id and built
			// for this mode's entity type.
			Map<String, SetupEntity> entities = conn.getCompareProSets().getSetupEntitySecurity()
					.getEntityIdMap(mode.getSetupEntityType(), false, monitor);
			for (SfdcRecord r : query(conn, "select ParentId, SetupEntityId from SetupEntityAccess where SetupEntityType in "
					+ Dtils.joinAsInClause(Dtils.listOf(mode.getSetupEntityType().name())) + " and ParentId in " + assigned,
					monitor)) {
				// Rows whose entity id is not in the map are skipped and add no item.
				SetupEntity entity = entities.get(r.getString("SetupEntityId"));
				if (entity == null)
					continue;
				items.putIfAbsent(entity.getFullName(), new SecurityItem(entity.getFullName(), entity.getUILabel()));
				grants.grant(r.getString("ParentId"), entity.getFullName(), "A");
			}
			break;
		}
	}

	private List<SfdcRecord> query(SalesforceConnection conn, String soql, IProgressMonitor monitor) {
		return conn.queryAllRows(soql, monitor).getRecords();
	}

	/**
	 * Only Boolean TRUE yields the letters; null and false both yield "".
	 */
	private String flag(SfdcRecord r, String field, String letters) {
		return Boolean.TRUE.equals(r.getBoolean(field)) ? letters : "";
	}

	@FunctionalInterface
	private interface Grants {
		void grant(String permsetId, String item, String access);
	}
}
