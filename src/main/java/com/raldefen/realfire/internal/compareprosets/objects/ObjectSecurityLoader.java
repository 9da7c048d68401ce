/*
 * Reads object-level permissions for a group of prosets with a SOQL query and turns each row into
 * an ObjectPermission, skipping the excluded sobject types. It also saves edited permissions back
 * by splitting them into inserts and updates. When no source objects are given, the object list
 * comes from the SobjectType picklist of ObjectPermissions. That list is built once into
 * summaryCache and reused by containsObject and getObjectSummaries until clearCache runs, and
 * buildSecurityInfo clears it first so each build reads the picklist again.
 */
package com.raldefen.realfire.internal.compareprosets.objects;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.realfire.internal.compareprosets.objects.model.ObjectPermission;
import com.raldefen.realfire.internal.compareprosets.objects.model.ObjectSecurityInfo;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.sobject.PicklistValue;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class ObjectSecurityLoader {
	
	// Sobject types (lower case) that are skipped when reading or listing object permissions
	private static List<String> excludedSobjects = Dtils.listOf("idea", "goal", "goallink", "metric", "metricdatalink", "workcoaching", "workfeedback",
					"workfeedbackquestion", "workfeedbackquestionset", "workfeedbackrequest", "workfeedbacktemplate", "workperformancecycle");

	private SalesforceConnection connection;
	/**
	 * Sobject summaries keyed by name, filled lazily by loadSummaryMap; null means the next lookup
	 * must rebuild it.
	 */
	private Map<String, SobjectSummary> summaryCache;

	public ObjectSecurityLoader(SalesforceConnection connection) {
		super();
		this.connection = connection;
	}

	/**
	 * Returns null for excluded types, which callers filter out; the type is lower-cased first, so
	 * a row with type "Goal" matches the entry "goal".
	 */
	private ObjectPermission toPermission(SfdcRecord record) {

		String sobjectType = record.getString("SobjectType");
		if(excludedSobjects.contains(sobjectType.toLowerCase())) {
			return null;
		}
		ObjectPermission permission = new ObjectPermission();
		permission.setConnection(connection);
		permission.setId(record.getId());
		permission.setCreate(record.getBoolean("PermissionsCreate"));
		permission.setDelete(record.getBoolean("PermissionsDelete"));
		permission.setEdit(record.getBoolean("PermissionsEdit"));
		permission.setRead(record.getBoolean("PermissionsRead"));
		permission.setModifyAll(record.getBoolean("PermissionsModifyAllRecords"));
		permission.setViewAll(record.getBoolean("PermissionsViewAllRecords"));
		permission.setPermsetId(record.getString("ParentId"));
		permission.setObject(sobjectType);
		return permission;
	}

	/**
	 * Reads rows whose ParentId is a permset id of the given prosets, narrowed by SobjectType only
	 * when source objects are given; with an empty object list every type is read.
	 */
	public ObjectSecurityInfo buildSecurityInfo(List<Proset> proSets, List<SobjectSummary> sourceObjects, IProgressMonitor monitor) {
		clearCache();
		
		String soql = "select ParentId, PermissionsCreate, PermissionsDelete, PermissionsEdit, PermissionsModifyAllRecords, "
				+ "PermissionsRead, PermissionsViewAllRecords, SobjectType from ObjectPermissions";

		soql += " where ParentId in " + Dtils.joinAsInClause(Dtils.mapValues(proSets, proset -> proset.getPermsetId()));
		
		List<SobjectSummary> objects = Dtils.initList(sourceObjects);
		if(!objects.isEmpty()){
			soql += " and SobjectType in " + Dtils.joinAsInClause( Dtils.mapValues(objects, summary -> summary.getName()));
		}
		
		SfdcRecordSet records = connection.queryAllRows(soql, monitor);
		List<ObjectPermission> permissions = records.getRecords().stream()
				.map(record -> toPermission(record))
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
		
		// An empty object list falls back to listSummaries, which rebuilds the cache cleared at
		// the start of this method.
		return new ObjectSecurityInfo()
			.setPermissions(permissions)
			.setProsets(Dtils.initList(proSets))
			.setObjects(objects.isEmpty() ? listSummaries(monitor) : objects);
	}

	private List<SobjectSummary> listSummaries(IProgressMonitor monitor) {
		return  Dtils.listOf(loadSummaryMap(monitor).values());
	}

	/**
	 * Each summary is stored under its name, so if two picklist values give the same name, the
	 * later one replaces the earlier.
	 */
	private Map<String, SobjectSummary> loadSummaryMap(IProgressMonitor monitor) {
		if(summaryCache == null) {
			
			SobjectDetails details = connection.loadObjectDetails("ObjectPermissions", true, monitor);
			List<PicklistValue> picklistValues = details.getField("SobjectType").getPicklistValues();
			List<SobjectSummary> summaries = picklistValues.stream()
					.map(value -> toSummary(value))
					.filter(Objects::nonNull)
					.collect(Collectors.toList());
			
			summaryCache = new StringMap<>();
			for (SobjectSummary summary : summaries) {
				summaryCache.put(summary.getName(), summary);
			}
		}
		return summaryCache;
	}

	/**
	 * Excluded names give null. Names the connection does not treat as valid objects use the name
	 * itself as label and get no category or namespace. All others copy label, category and
	 * namespace from the connection's summary.
	 */
	private SobjectSummary toSummary(PicklistValue value) {

		SobjectSummary summary = new SobjectSummary();
		summary.setName(value.getValue());
		if(Dtils.containsIgnoreCase(excludedSobjects, summary.getName())) {
			return null;
		}
		
		else if(!connection.isValidObject(value.getValue())) {
			summary.setLabel(value.getValue());
			return summary;
		}
		
		SobjectSummary cachedSummary = connection.getSobjectSummary(summary.getName());
		summary.setLabel(cachedSummary.getLabel());
		summary.setObjectCategory(cachedSummary.getObjectCategory());
		summary.setNamespace(cachedSummary.getNamespace());
		return summary;
	}

	/**
	 * A model without an Id becomes an insert that also carries SobjectType and ParentId, since a
	 * new row needs them; a model with an Id becomes an update of the six permission flags only.
	 */
	public void loadSecurityInfo(List<ObjectPermission> objPermissions, IProgressMonitor monitor) {

		Map<String, ObjectPermission> modelMap = new HashMap<>();
		List<SfdcRecord> insertRecords = new ArrayList<>();
		List<SfdcRecord> updateRecords = new ArrayList<>();
		for (ObjectPermission objectPermission : objPermissions) {
			SfdcRecord record = new SfdcRecord()
				.updateField("PermissionsCreate", objectPermission.isCreate())
				.updateField("PermissionsRead", objectPermission.isRead())
				.updateField("PermissionsEdit", objectPermission.isEdit())
				.updateField("PermissionsDelete", objectPermission.isDelete())
				.updateField("PermissionsViewAllRecords", objectPermission.isViewAll())
				.updateField("PermissionsModifyAllRecords", objectPermission.isModifyAll());
			
			if(objectPermission.getId() == null) {
				record.updateField("SobjectType", objectPermission.getObject());
				record.updateField("ParentId", objectPermission.getPermsetId());
				record.setNew(true);
				insertRecords.add(record);
			}
			else {
				record.setId(objectPermission.getId());
				updateRecords.add(record);
			}
			// Keyed by internal id, because an insert record has no record id until it is saved,
			// so results can still be matched back to their models.
			modelMap.put(record.getInternalId(),objectPermission);
		}
		
		// The ObjectPermissions describe is needed to wrap both record sets for saving.
		SobjectDetails details = connection.getObjectDetailsCached("ObjectPermissions", monitor);
		if(!insertRecords.isEmpty()) {
			connection.insertRecords(new SfdcRecordSet(details, insertRecords), monitor);
		}
		if(!updateRecords.isEmpty()) {
			connection.updateRecords(new SfdcRecordSet(details, updateRecords), monitor);
		}
		
		// A successful insert writes its new id back onto the model, so a later save of the same
		// model becomes an update rather than a second insert; a failed one copies its errors
		// instead.
		for (SfdcRecord insertRecord : insertRecords) {
			if(insertRecord.isErrored()) {
				modelMap.get(insertRecord.getInternalId()).setErrors(insertRecord.getErrors());
			}
			else {
				modelMap.get(insertRecord.getInternalId()).setId(insertRecord.getId());
			}
		}
		// Update results copy the record's errors onto the model whether or not the update failed.
		for (SfdcRecord updateRecord : updateRecords) {
			modelMap.get(updateRecord.getInternalId()).setErrors(updateRecord.getErrors());
		}
	}

	/**
	 * The next summary lookup will query the picklist again.
	 */
	public void clearCache() {
		summaryCache = null;
	}

	/**
	 * Loads the cache without progress reporting if it is empty, then checks the name as a map
	 * key.
	 */
	public boolean containsObject(String sourceSobject) {
		return loadSummaryMap(new NullProgressMonitor()).containsKey(sourceSobject);
	}

	/**
	 * Loads the cache without progress reporting if needed and returns its summaries as a list.
	 */
	public List<SobjectSummary> getObjectSummaries() {
		return Dtils.listOf(loadSummaryMap(new NullProgressMonitor()).values());
	}
}
