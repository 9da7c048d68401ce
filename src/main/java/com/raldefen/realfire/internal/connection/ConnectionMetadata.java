/*
 * Loads and caches, per connection, the list of profiles and permission sets (Proset) and the
 * names of the system permissions. The no-argument getProsets shows a progress dialog on the first
 * call and then returns the cache, which findProset and getProfileProsets filter. Assignments are
 * fetched in the background by fetchAssignments. It lists the sets first, then queries a user's
 * assignments in batches of 200 and keeps only those pointing at a listed set, handing the result
 * or any exception to the caller's callbacks. Saving splits the changed records into deletes and
 * inserts.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.bulkassigner.permsets.AssignmentModel;
import com.raldefen.realfire.internal.connection.model.PermAssignmentInfo;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.prosetgroups.model.ProsetGroup;
import com.raldefen.realfire.internal.prosetgroups.model.ProsetType;
import com.raldefen.realfire.internal.ui.Utils;
import com.google.common.collect.Lists;

import java.time.ZonedDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * The profiles and permission sets of one connection (read from PermissionSet, a profile being the
 * permission set it owns), their assignments and the system permission names. Cached until
 * clearCache.
 */
public class ConnectionMetadata {
	/**
	 * The User columns that getAssignedUsers selects. Profile.Name is read through the Profile
	 * relationship.
	 */
	private static final String USER_FIELDS = "Id, Name, Username, Email, UserType, IsActive, ProfileId, Profile.Name";

	private SalesforceConnection connection;
	/**
	 * A null value means not loaded yet. clearCache sets it back to null.
	 */
	private List<Proset> prosets;
	private List<String> systemPermissions;

	public ConnectionMetadata(SalesforceConnection connection) {
		this.connection = connection;
	}

	public void clearCache() {
		prosets = null;
		systemPermissions = null;
	}

	public void reset() {
		clearCache();
	}

	public List<Proset> getProsets() {
		if (prosets == null) {
			// The inner call assigns prosets, so later calls return the cached list without the
			// progress dialog.
			return Utils.runWithProgressDialog("Getting Profiles and Permission Sets...", -1,
					monitor -> getProsets(false, monitor));
		}
		return prosets;
	}

	/**
	 * Profiles and permission sets ordered by label; permission set groups' own sets are left out.
	 * assignedUsers counts the active users assigned.
	 */
	public List<Proset> getProsets(boolean refresh, IProgressMonitor monitor) {
		if (prosets == null || refresh) {
			// Counts rows per PermissionSetId. merge adds 1 for each row, so three active
			// assignees of one set give 3. Sets with no row get 0 through getOrDefault further
			// down.
			Map<String, Integer> counts = new HashMap<>();
			connection.queryAllRows(
					"select PermissionSetId from PermissionSetAssignment where Assignee.IsActive = true", monitor)
					.getRecords().forEach(r -> counts.merge(r.getString("PermissionSetId"), 1, Integer::sum));

			prosets = connection.queryAllRows("select Id, Name, Label, IsOwnedByProfile, ProfileId, Profile.Name, "
					+ "IsCustom, NamespacePrefix, Description, License.Name, CreatedBy.Name, CreatedDate, "
					+ "LastModifiedBy.Name, LastModifiedDate from PermissionSet where PermissionSetGroupId = null "
					+ "order by Label", monitor).getRecords().stream().map(r -> {
						// Boolean.TRUE.equals treats a null IsOwnedByProfile as false, so such a
						// row becomes a permission set.
						boolean profile = Boolean.TRUE.equals(r.getBoolean("IsOwnedByProfile"));
						String name = profile ? r.getString("Profile.Name") : r.getString("Name");
						// permsetId is always the PermissionSet Id, while id is the ProfileId for
						// a profile. The assignment count is keyed by the PermissionSet Id, so a
						// profile counts the users of the permission set it owns. A profile's
						// label is its profile name.
						return new Proset().setConnection(connection).setPermsetId(r.getId())
								.setId(profile ? r.getString("ProfileId") : r.getId()).setName(name)
								.setLabel(profile ? name : r.getString("Label"))
								.setType(profile ? ProsetType.profile : ProsetType.permset)
								.setLicense(r.getString("License.Name"))
								.setCustom(Boolean.TRUE.equals(r.getBoolean("IsCustom")))
								.setNamespace(r.getNamespacePrefix()).setDescription(r.getString("Description"))
								.setAssignedUsers(counts.getOrDefault(r.getId(), 0))
								.setCreatedBy(r.getCreatedByName()).setCreatedDate(toDate(r.getCreatedDate()))
								.setModifiedBy(r.getModifiedByName()).setModifiedDate(toDate(r.getModifiedDate()));
					}).collect(Collectors.toList());
		}
		return prosets;
	}

	private static Date toDate(ZonedDateTime value) {
		// Converts through the instant, so the zone does not shift the moment. Null stays null.
		return value == null ? null : Date.from(value.toInstant());
	}

	/**
	 * Null when no proset of that type has the name.
	 */
	public Proset findProset(ProsetType type, String name) {
		// Names match ignoring case, and the first match in label order wins. A null name matches
		// nothing. This may open the progress dialog if nothing is cached.
		return getProsets().stream().filter(p -> p.getType() == type && p.getName().equalsIgnoreCase(name))
				.findFirst().orElse(null);
	}

	/**
	 * Profile prosets by Profile Id.
	 */
	public Map<String, Proset> getProfileProsets() {
		// On a duplicate profile Id the merge function keeps the first entry. LinkedHashMap keeps
		// the label order of getProsets.
		return getProsets().stream().filter(Proset::isProfile)
				.collect(Collectors.toMap(Proset::getId, p -> p, (a, b) -> a, LinkedHashMap::new));
	}

	/**
	 * The PermissionSet checkbox fields named Permissions..., e.g. PermissionsApiEnabled.
	 */
	public List<String> getSystemPermissions() {
		if (systemPermissions == null) {
			// Uses the cached describe with a NullProgressMonitor, so no progress is reported. The
			// result stays cached until clearCache.
			systemPermissions = connection.getObjectDetailsCached("PermissionSet", new NullProgressMonitor())
					.getFields(f -> f.isTypeBoolean() && f.getName().startsWith("Permissions")).stream()
					.map(f -> f.getName()).collect(Collectors.toList());
		}
		return systemPermissions;
	}

	/**
	 * The users assigned to the proset (for a profile, the users of the profile).
	 */
	public List<UserRecord> getAssignedUsers(Proset proset, IProgressMonitor monitor) {
		// The subquery takes the assignees of the proset's PermissionSet Id, which for a profile
		// is its owned set. Each record is cast to UserRecord.
		return connection.queryAllRows("select " + USER_FIELDS + " from User where Id in (select AssigneeId "
				+ "from PermissionSetAssignment where PermissionSetId in "
				+ Dtils.joinAsInClause(Dtils.listOf(proset.getPermsetId())) + ") order by Name", monitor)
				.getRecords().stream().map(r -> (UserRecord) r).collect(Collectors.toList());
	}

	/**
	 * In the background, the permission sets (Id, Name, Label), only the group's members when a group
	 * is given, and the users' PermissionSetAssignment rows (Id, AssigneeId, PermissionSetId) for them.
	 */
	public void fetchPermsetAssignments(ProsetGroup group, List<UserRecord> users,
			Consumer<PermAssignmentInfo> onResult, Consumer<Exception> onError) {
		// Profile-owned sets and a group's own set are left out, matching the sets getProsets
		// lists.
		String soql = "select Id, Name, Label, NamespacePrefix, License.Name from PermissionSet "
				+ "where IsOwnedByProfile = false and PermissionSetGroupId = null";
		if (group != null) {
			// Narrows the sets to those that are components of the given group.
			soql += " and Id in (select PermissionSetId from PermissionSetGroupComponent where PermissionSetGroupId in "
					+ Dtils.joinAsInClause(Dtils.listOf(group.getId())) + ")";
		}
		// The assignment query ends with "AssigneeId in ", so fetchAssignments can append each
		// batch's Id list to it.
		fetchAssignments(soql + " order by Label",
				"select Id, AssigneeId, PermissionSetId from PermissionSetAssignment "
						+ "where PermissionSet.IsOwnedByProfile = false and AssigneeId in ",
				"PermissionSetId", users, onResult, onError);
	}

	/**
	 * As fetchPermsetAssignments, for PermissionSetLicense (Id, DeveloperName, MasterLabel) and
	 * PermissionSetLicenseAssign (Id, AssigneeId, PermissionSetLicenseId) rows.
	 */
	public void fetchPermsetLicenseAssignments(ProsetGroup group, List<UserRecord> users,
			Consumer<PermAssignmentInfo> onResult, Consumer<Exception> onError) {
		fetchAssignments("select Id, DeveloperName, MasterLabel from PermissionSetLicense order by MasterLabel",
				"select Id, AssigneeId, PermissionSetLicenseId from PermissionSetLicenseAssign where AssigneeId in ",
				"PermissionSetLicenseId", users, onResult, onError);
	}

	private void fetchAssignments(String setsSoql, String assignmentsSoql, String setField, List<UserRecord> users,
			Consumer<PermAssignmentInfo> onResult, Consumer<Exception> onError) {
		// Both callbacks run inside this runnable, not on the caller of fetchAssignments.
		connection.runInBackground("Fetching assignments", false, monitor -> {
			try {
				PermAssignmentInfo info = new PermAssignmentInfo();
				// The sets are read first so that setIds can drop assignments to sets not in the
				// list, e.g. sets outside the chosen group.
				info.setPermSets(connection.queryAllRows(setsSoql, monitor).getRecords());
				Set<String> setIds = info.getPermSets().stream().map(SfdcRecord::getId).collect(Collectors.toSet());
				// Batches of 200 users keep each query short, so 450 users give three queries of
				// 200, 200 and 50. An empty user list runs no query and returns no assignments.
				for (List<UserRecord> batch : Lists.partition(users, 200)) {
					connection.queryAllRows(assignmentsSoql + Dtils.joinAsInClause(Dtils.mapValues(batch, UserRecord::getId)),
							monitor).getRecords().stream().filter(r -> setIds.contains(r.getString(setField)))
							.forEach(info.getAssignments()::add);
				}
				onResult.accept(info);
			} catch (Exception e) {
				// Any failure, including one thrown by onResult itself, is passed to onError
				// instead of escaping the job.
				onError.accept(e);
			}
		});
	}

	public void savePermsetAssignments(AssignmentModel model, IProgressMonitor monitor) {
		saveAssignments("PermissionSetAssignment", model.getChanges(), monitor);
	}

	public void savePermsetLicenseAssignments(AssignmentModel model, IProgressMonitor monitor) {
		saveAssignments("PermissionSetLicenseAssign", model.getChanges(), monitor);
	}

	// Deleted records are removed, those without Id inserted; failures stay on the records
	private void saveAssignments(String sobject, List<SfdcRecord> changes, IProgressMonitor monitor) {
		// The describe is needed to build the SfdcRecordSet that is sent for deletion or
		// insertion.
		SobjectDetails details = connection.getObjectDetailsCached(sobject, monitor);
		List<SfdcRecord> deletes = changes.stream().filter(SfdcRecord::isDeleted).collect(Collectors.toList());
		// A record that is deleted and has no Id goes only to deletes. An existing record that is
		// not deleted is neither deleted nor inserted.
		List<SfdcRecord> inserts = changes.stream().filter(r -> !r.isDeleted() && !r.hasId()).collect(Collectors.toList());
		// Deletes are sent before inserts, and an empty list sends no request.
		if (!deletes.isEmpty())
			connection.deleteRecords(new SfdcRecordSet(details, deletes), monitor);
		if (!inserts.isEmpty())
			connection.insertRecords(new SfdcRecordSet(details, inserts), monitor);
	}
}
