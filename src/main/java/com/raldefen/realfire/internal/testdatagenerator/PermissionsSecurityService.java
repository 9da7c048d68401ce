/*
 * Reads and writes the boolean fields whose names start with Permissions on Profile and
 * PermissionSet records. getAccessInfo loads those field lists, caching them in fieldsByObject
 * until clearCache, queries the chosen prosets, and returns one assignment for each field that is
 * true. saveAssignments folds the updated assignments into one record per proset, sends one update
 * per object, and then gives each assignment its record's errors or a new initial value.
 */
package com.raldefen.realfire.internal.testdatagenerator;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.realfire.internal.compareprosets.permissions.model.PermissionsAccessInfo;
import com.raldefen.realfire.internal.compareprosets.permissions.model.PermissionsAssignment;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Reads and saves the system/app permissions (the boolean Permissions* fields) of profiles, on
 * Profile, and of permission sets, on PermissionSet.
 */
public class PermissionsSecurityService {
	private SalesforceConnection connection;
	private Map<String, Map<String, SobjectField>> fieldsByObject = new StringMap<>();

	public PermissionsSecurityService(SalesforceConnection connection) {
		this.connection = connection;
	}

	public void clearCache() {
		fieldsByObject.clear();
	}

	private static String objectOf(boolean profile) {
		return profile ? "Profile" : "PermissionSet";
	}

	private Map<String, SobjectField> getPermissionFields(String object, IProgressMonitor monitor) {
		// Loaded once per object name; only the first call's monitor is used to fetch the details.
		return fieldsByObject.computeIfAbsent(object, key -> {
			Map<String, SobjectField> map = new StringMap<>();
			connection.getObjectDetailsCached(key, monitor)
					.getFields(f -> f.isTypeBoolean() && f.getName().startsWith("Permissions"))
					.forEach(f -> map.put(f.getName(), f));
			return map;
		});
	}

	public PermissionsAccessInfo getAccessInfo(List<Proset> prosets, IProgressMonitor monitor) {
		PermissionsAccessInfo info = new PermissionsAccessInfo()
				.setProfilesPermissionFieldsMap(getPermissionFields(objectOf(true), monitor))
				.setPermsetPermissionFieldsMap(getPermissionFields(objectOf(false), monitor));
		// Profiles and permission sets are processed in turn because they are separate objects
		// with their own field lists.
		for (boolean profile : new boolean[] { true, false }) {
			List<Proset> list = Dtils.filter(prosets, p -> p.isProfile() == profile);
			Map<String, SobjectField> fields = profile ? info.getProfilesPermissionFieldsMap() : info.getPermsetPermissionFieldsMap();
			// With no prosets of this kind, or no permission fields on the object, the query is
			// skipped.
			if (list.isEmpty() || fields.isEmpty()) {
				continue;
			}
			// A single query per object selects every permission field for all chosen Ids.
			String soql = "select Id, " + Dtils.toCsv(new ArrayList<>(fields.keySet())) + " from " + objectOf(profile)
					+ " where Id in " + Utils.joinSqlList(Dtils.mapValues(list, Proset::getId));
			Map<String, Proset> byId = Dtils.toMap(list, Proset::getId);
			for (SfdcRecord record : connection.queryAllRows(soql, monitor).getRecords()) {
				Proset proset = byId.get(record.getId());
				for (String field : fields.keySet()) {
					// Only true values become assignments, each with initial value true; false
					// fields add nothing, and a record whose Id matches no chosen proset adds
					// nothing.
					if (proset != null && record.getBoolean(field)) {
						info.getAssignments().add(new PermissionsAssignment(proset.getType(), proset.getId(), field, true)
								.setInitialValue(true).setConnection(connection));
					}
				}
			}
		}
		return info;
	}

	/**
	 * Writes the changed assignments, one record per proset; errors go back to its assignments.
	 */
	public void saveAssignments(List<PermissionsAssignment> assignments, IProgressMonitor monitor) {
		for (boolean profile : new boolean[] { true, false }) {
			Map<String, SfdcRecord> records = new StringMap<>();
			Map<String, List<PermissionsAssignment>> byProset = new StringMap<>();
			for (PermissionsAssignment a : assignments) {
				// Only updated assignments of this object's kind are sent; their old errors are
				// cleared first.
				if (a.getProsetType().isProfile() != profile || !a.isUpdated()) {
					continue;
				}
				a.clearErrors();
				// Changes to one proset fold into one record: two updated assignments for the same
				// Id set two fields on one SfdcRecord.
				records.computeIfAbsent(a.getProsetId(), id -> new SfdcRecord().setId(id)).updateField(a.getField(), a.isEnabled());
				byProset.computeIfAbsent(a.getProsetId(), id -> new ArrayList<>()).add(a);
			}
			if (records.isEmpty()) {
				continue;
			}
			connection.updateRecords(new SfdcRecordSet(connection.getObjectDetailsCached(objectOf(profile), monitor),
					new ArrayList<>(records.values())), monitor);
			// Each record's outcome goes to every assignment of its proset: on error they receive
			// a copy of the record's errors, otherwise their initial value becomes the value just
			// saved.
			records.forEach((id, record) -> byProset.get(id).forEach(a -> {
				if (record.isErrored()) {
					a.setErrors(new ArrayList<>(record.getErrors()));
				} else {
					a.setInitialValue(a.isEnabled());
				}
			}));
		}
	}
}
