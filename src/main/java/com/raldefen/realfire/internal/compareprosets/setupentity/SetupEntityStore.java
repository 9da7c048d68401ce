/*
 * Loads and caches, per entity type, the setup entities of one Salesforce connection, and reads
 * and writes their access assignments to profiles and permission sets. Entities are fetched once
 * per type by a query built from the type's name, namespace and label fields. They are then held
 * in two case-insensitive maps, one by id and one by full name, which are filled together.
 * getSecurityInfo bundles the entities, prosets and SetupEntityAccess rows for a type.
 * saveAssignments deletes flagged rows and inserts new ones, writing errors and new ids back onto
 * the assignment objects.
 */
package com.raldefen.realfire.internal.compareprosets.setupentity;

import static com.raldefen.common.core.type.TypeUtils.compare;
import static com.raldefen.common.core.utils.Dtils.firstNotNull;
import static com.raldefen.common.core.utils.Dtils.isNotBlank;
import static com.raldefen.common.core.utils.Dtils.mapValues;
import static com.raldefen.common.core.utils.Dtils.newMapIgnoreCase;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.compareprosets.setupentity.model.SetupEntityAssignment;
import com.raldefen.realfire.internal.compareprosets.setupentity.model.SetupEntitySecurityInfo;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.usersmgmt.model.SetupEntity;
import com.raldefen.realfire.internal.usersmgmt.model.SetupEntityType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

public class SetupEntityStore {
	private SalesforceConnection connection;
	/**
	 * A type with no key here has not been loaded yet; clearCache empties both maps together.
	 */
	private Map<SetupEntityType, Map<String, SetupEntity>> entitiesById = new HashMap<>();
	private Map<SetupEntityType, Map<String, SetupEntity>> entitiesByName = new HashMap<>();

	public SetupEntityStore(SalesforceConnection connection) {
		this.connection = connection;
	}

	public void clearCache() {
		entitiesById.clear();
		entitiesByName.clear();
	}

	/**
	 * The type is loaded on first use only; a reload needs getEntityIdMap with refresh set.
	 */
	public SetupEntity getById(SetupEntityType type, String id, IProgressMonitor monitor) {
		return getEntityIdMap(type, false, monitor).get(id);
	}

	public SetupEntity getByName(SetupEntityType type, String name, IProgressMonitor monitor) {
		return getEntityNameMap(type, false, monitor).get(name);
	}

	public Map<String, SetupEntity> getEntityIdMap(SetupEntityType type, boolean refresh, IProgressMonitor monitor) {
		if (!entitiesById.containsKey(type) || refresh) {
			loadEntities(type, monitor);
		}
		return entitiesById.get(type);
	}

	private Map<String, SetupEntity> getEntityNameMap(SetupEntityType type, boolean refresh, IProgressMonitor monitor) {
		if (!entitiesByName.containsKey(type) || refresh) {
			loadEntities(type, monitor);
		}
		return entitiesByName.get(type);
	}

	/**
	 * Fresh maps are built and then swapped in, so a reload replaces earlier results instead of
	 * merging with them.
	 */
	private void loadEntities(SetupEntityType type, IProgressMonitor monitor) {
		Map<String, SetupEntity> byId = newMapIgnoreCase();
		Map<String, SetupEntity> byName = newMapIgnoreCase();

		// Without a name field no query runs, but empty maps are still stored. The type then
		// counts as loaded and is not queried again until a refresh or clearCache.
		if (isNotBlank(type.getNameField())) {
			// With name field N, namespace field S and label field L, the query reads id, N, S and
			// L from the type's enum name; blank optional fields are left out.
			String query = "select id, " + type.getNameField();
			if (isNotBlank(type.getNamespaceField())) {
				query += ", " + type.getNamespaceField();
			}
			if (isNotBlank(type.getLabelField())) {
				query += ", " + type.getLabelField();
			}
			query += " from " + type.name();
			connection
					.queryAllRows(query, monitor).getRecords().stream().map(record -> createEntity(type, record))
					.forEach(entity -> {
						byId.put(entity.getId(), entity);
						// Entities sharing a full name overwrite each other, so the last one read
						// wins.
						byName.put(entity.getFullName(), entity);
					});
		}
		entitiesById.put(type, byId);
		entitiesByName.put(type, byName);
	}

	private SetupEntity createEntity(SetupEntityType type, SfdcRecord record) {
		SetupEntity entity = new SetupEntity();
		entity.setId(record.getId());
		entity.setName(record.getString(type.getNameField()));
		entity.setType(type);

		if (isNotBlank(type.getLabelField())) {
			entity.setLabel(record.getString(type.getLabelField()));
		}
		if (isNotBlank(type.getNamespaceField())) {
			entity.setNamespace(record.getString(type.getNamespaceField()));
		}
		return entity;
	}

	/**
	 * Each call returns a new list sorted by label, so callers may reorder it without touching the
	 * cache.
	 */
	public List<SetupEntity> getEntityList(SetupEntityType type, boolean refresh, IProgressMonitor monitor) {
		return getEntityIdMap(type, refresh, monitor).values().stream()
				.sorted(compare(entity -> entity.getLabel())).collect(Collectors.toList());
	}

	public SetupEntitySecurityInfo getSecurityInfo(SetupEntityType type, List<Proset> list, boolean refresh,
			IProgressMonitor monitor) {
		// Fetching the object's details serves as the support check: any failure becomes a
		// BusinessException that names the org.
		try {
			connection.getObjectDetailsCached(type.name(), monitor);
		} catch (Exception e) {
			throw new BusinessException("The org [" + connection.getName() + "] doesn't support " + type.getPluralLabel());
		}
		// Clearing the cache makes the entity list below reload from the org even when refresh is
		// false.
		clearCache();
		SetupEntitySecurityInfo info = new SetupEntitySecurityInfo();
		info.setEntities(getEntityList(type, refresh, monitor));
		list = firstNotNull(list, connection.getConnectionMetadata().getProsets());
		info.setProsets(list);

		String query = "select ParentId, SetupEntityId, Id from SetupEntityAccess where SetupEntityType = '"
				+ type.name() + "'";
		// Only access rows whose ParentId is one of the listed prosets' permset ids are read.
		String permsetIds = Utils.joinSqlList(mapValues(list, proset -> proset.getPermsetId()));
		query += " and ParentId in " + permsetIds;
		// Each row becomes an assignment bound to this store's connection, whose id
		// ProsetEntityMatrix puts into its keys.
		info.setAssignments(
				connection.queryAllRows(query, monitor).getRecords().stream().map(this::toAssignment)
						.filter(Objects::nonNull).collect(Collectors.toList()));
		return info;
	}

	private SetupEntityAssignment toAssignment(SfdcRecord record) {
		return new SetupEntityAssignment(record.getId(), record.getString("SetupEntityId"), record.getString("ParentId"))
				.setConnection(connection);
	}

	/**
	 * Deletes run before inserts. Failures are not thrown but recorded on the assignments, which
	 * lets commitAssignments skip the errored ones.
	 */
	public void saveAssignments(SetupEntityType type, List<SetupEntityAssignment> list,
			IProgressMonitor monitor) {
		SobjectDetails details = connection.getObjectDetailsCached("SetupEntityAccess", monitor);
		// Only deleted entries that have a server id are deleted; each record carries its
		// assignment as data, so results can be mapped back.
		List<SfdcRecord> deleted = list.stream().filter(assignment -> assignment.isDeleted() && assignment.getId() != null)
				.map(assignment -> {
					SfdcRecord record = new SfdcRecord().setId(assignment.getId());
					record.setData(assignment);
					return record;
				}).collect(Collectors.toList());
		if (!deleted.isEmpty()) {
			connection.deleteRecords(new SfdcRecordSet(details, deleted), monitor);
			// Errors for each record are copied onto the matching assignment, where the matrix can
			// report them per cell.
			for (SfdcRecord record : deleted) {
				if (!record.getErrors().isEmpty()) {
					((SetupEntityAssignment) record.getData()).setErrors(record.getErrors());
				}
			}
		}

		// New means no id and no delete flag; entries that have an id and no delete flag are left
		// untouched.
		List<SfdcRecord> created = list.stream().filter(assignment -> assignment.getId() == null && !assignment.isDeleted())
				.map(assignment -> {
					SfdcRecord record = new SfdcRecord();
					record.setNewValue("ParentId", assignment.getProsetId());
					record.setNewValue("SetupEntityId", assignment.getSetupEntityId());
					record.setNew(true);
					record.setData(assignment);
					return record;
				}).collect(Collectors.toList());
		if (!created.isEmpty()) {
			connection.insertRecords(new SfdcRecordSet(details, created), monitor);
			// A successful insert writes its new id back, so the matrix no longer lists the entry
			// as pending, and a later unassign flags it deleted instead of removing it.
			for (SfdcRecord record : created) {
				if (!record.getErrors().isEmpty()) {
					((SetupEntityAssignment) record.getData()).setErrors(record.getErrors());
				} else {
					((SetupEntityAssignment) record.getData()).setId(record.getId());
				}
			}
		}
	}
}
