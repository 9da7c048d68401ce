/*
 * Keeps an editable grid of setup-entity assignments, with prosets (profiles and permission sets)
 * addressed by index y and setup entities by index x. The constructor files every loaded
 * assignment in a working map and a deep clone of it in a saved map, both keyed by connection,
 * entity and permset ids. Edits change only the working map. Comparing the two maps gives the
 * changed cells, and commitAssignments turns the working state into the new saved state. Filters
 * narrow the proset and entity lists that the indices refer to, and getPendingAssignments passes
 * the new and deleted entries on to be saved.
 */
package com.raldefen.realfire.internal.compareprosets.setupentity;

import static com.raldefen.common.core.utils.Dtils.isBlank;
import static com.raldefen.common.core.utils.Dtils.listOf;
import static com.raldefen.common.core.utils.Dtils.mapOf;
import static com.raldefen.common.core.utils.Dtils.newMapIgnoreCase;
import static com.raldefen.common.core.utils.Dtils.urlDecode;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.realfire.internal.ui.MultiValueMap;
import com.raldefen.realfire.internal.bulkassigner.permsets.model.AssignType;
import com.raldefen.realfire.internal.common.TextFilter;
import com.raldefen.realfire.internal.compareprosets.FilterMode;
import com.raldefen.realfire.internal.compareprosets.SourceFilter;
import com.raldefen.realfire.internal.compareprosets.setupentity.model.GlobalSetupEntitySecurityInfo;
import com.raldefen.realfire.internal.compareprosets.setupentity.model.SetupEntityAssignment;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.usersmgmt.model.SetupEntity;
import com.raldefen.realfire.internal.usersmgmt.model.SetupEntityType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Manage entity assignments for Compare ProSets
 *
 */
public class ProsetEntityMatrix {
	private Map<String, String> licenseAliases = mapOf("Standard", "Salesforce", "PowerPartner", "Gold Partner",
			"CsnOnly", "Chatter Free", "Guest", "Chatter External");

	/**
	 * Working state that the grid reads and edits, with case-insensitive keys from buildKey; an
	 * entry flagged deleted stays here until commitAssignments drops it.
	 */
	private Map<String, SetupEntityAssignment> assignments = newMapIgnoreCase();
	/**
	 * Snapshot of the last committed state, held as deep clones so edits to working entries never
	 * reach it; isChanged compares against it and resetAssignment restores from it.
	 */
	private Map<String, SetupEntityAssignment> savedAssignments = newMapIgnoreCase();
	private List<Proset> allProsets;
	/**
	 * Filtered view of allProsets; every y index in the public methods refers to this list, so
	 * indices shift whenever setProsetFilter runs.
	 */
	private List<Proset> prosets;
	private List<SetupEntity> allEntities;
	/**
	 * Filtered view of allEntities; every x index refers to this list, which setEntityFilter
	 * replaces.
	 */
	private List<SetupEntity> entities;
	private SetupEntityType entityType;
	private FilterMode accessFilter;
	/**
	 * For each connection id, the lower-cased full names of the entities that connection has;
	 * isAvailable tests against these.
	 */
	private MultiValueMap<String, String> connectionEntityNames = new MultiValueMap<>();
	protected TextFilter entityNameFilter = new TextFilter(true);
	protected TextFilter prosetLabelFilter = new TextFilter(true);
	private SourceFilter securityFilter;

	public ProsetEntityMatrix(SetupEntityType type, GlobalSetupEntitySecurityInfo perms) {
		this.entityType = type;
		allEntities = perms.getEntities();
		entities = allEntities;
		allProsets = perms.getProsets();
		prosets = allProsets;

		// The key includes the connection id, so entries from different connections overwrite each
		// other only when all three ids match.
		for (SetupEntityAssignment assignment : perms.getAssignments()) {
			String assignmentKey = buildKey(assignment.getConnection().getId(), assignment.getProsetId(), assignment.getSetupEntityId());
			assignments.put(assignmentKey, assignment);
			savedAssignments.put(assignmentKey, assignment.deepClone());
		}

		// Names are lower-cased here and in isAvailable, so the availability test ignores case.
		for (SalesforceConnection connection : perms.getInfoByConnMap().keySet()) {
			for (SetupEntity entity : perms.getSetupEntityAccessInfo(connection).getEntities()) {
				connectionEntityNames.put(connection.getId(), entity.getFullName().toLowerCase());
			}
		}
	}

	/**
	 * Only prosets is replaced; an entity list filtered earlier with an access mode was computed
	 * over the old prosets and is not recomputed here.
	 */
	public void setProsetFilter(String query) {
		prosetLabelFilter.setQuery(query);
		if (isBlank(query)) {
			prosets = allProsets;
		} else {
			prosets = allProsets.stream().filter(object -> matchesProsetFilter(getProsetDisplayName(object)))
					.collect(Collectors.toList());
		}
	}

	protected boolean matchesProsetFilter(String prosetLabel) {
		return prosetLabelFilter.matches(prosetLabel);
	}

	public void setEntityFilter(FilterMode accessFilter, SourceFilter securityFilter, String nameQuery) {
		// When nothing filters, the full list comes back and the stored filter fields keep their
		// old values; securityFilter must not be null, since isUnfiltered is called on it.
		if (isBlank(nameQuery) && accessFilter == FilterMode.all && securityFilter.isUnfiltered()) {
			entities = allEntities;
			return;
		}

		entityNameFilter.setQuery(nameQuery);
		this.accessFilter = accessFilter;
		this.securityFilter = securityFilter;

		// The access modes loop over the current prosets, so the result depends on the proset
		// filter in force at this call.
		entities = allEntities.stream().filter(this::matchesEntityFilter).collect(Collectors.toList());
	}

	/**
	 * Checks run in order of cost: the name filter, then securityFilter, then the access mode,
	 * which scans every proset.
	 */
	private boolean matchesEntityFilter(SetupEntity entity) {
		boolean nameMatched = entityNameFilter.matches(entity.getFullName());
		if (!nameMatched) {
			return false;
		}

		if (accessFilter == FilterMode.all && securityFilter.isUnfiltered()) {
			//no need for further filtering
			return true;
		}

		boolean permMatched = securityFilter.matches(null, entity.getFullName());

		// If the security filter rejects the entity, or the mode is all, that answer is final;
		// otherwise the entity must also pass the access mode.
		if (!permMatched || accessFilter == FilterMode.all) {
			return permMatched;
		}

		switch (accessFilter) {
		case modified:
			return anyChanged(entity);
		case difference:
			return isMixed(entity);
		case same:
			return !isMixed(entity);
		case error:
			return hasErroredAssignment(entity);
		case noaccess:
			return isAssignedToNone(entity);
		case assigned:
			return isAssignedToAny(entity);
		case unassigned:
			return !isAssignedToAny(entity);
		case not_applicable:
			return isUnassignedInAny(entity);
		default:
			return true;
		}
	}

	/**
	 * Any entry counts, including one flagged deleted and not yet committed, and availability is
	 * not checked; with no prosets the answer is true.
	 */
	private boolean isAssignedToNone(SetupEntity entity) {
		for (Proset proset : prosets) {
			if (getAssignment(proset, entity) != null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Availability is not checked, so a proset whose connection lacks the entity counts as
	 * unassigned here; with no prosets the answer is false.
	 */
	private boolean isUnassignedInAny(SetupEntity entity) {
		for (Proset proset : prosets) {
			if (getAssignment(proset, entity) == null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only prosets whose connection has the entity are considered; as in isAssignedToNone, an
	 * entry flagged deleted still counts as assigned.
	 */
	private boolean isAssignedToAny(SetupEntity entity) {
		for (Proset proset : prosets) {
			if (isAvailable(proset, entity)) {
				if (getAssignment(proset, entity) != null) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean anyChanged(SetupEntity entity) {
		for (Proset proset : prosets) {
			if (isChanged(proset, entity)) {
				return true;
			}
		}
		return false;
	}

	private boolean hasErroredAssignment(SetupEntity entity) {
		for (Proset proset : prosets) {
			SetupEntityAssignment assignment = getAssignment(proset, entity);
			if (assignment != null) {
				if (assignment.isErrored()) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isMixed(int x) {
		SetupEntity entity = getEntity(x);
		return isMixed(entity);
	}

	private SetupEntity getEntity(int x) {
		return entities.get(x);
	}

	/**
	 * Key A records that an available proset has an entry and key U that one lacks it; the entity
	 * is mixed only when both keys are present. For example, three available prosets with one
	 * entry give both keys and true, while no available prosets give an empty map and false.
	 */
	public boolean isMixed(SetupEntity entity) {
		Map<String, Boolean> found = new HashMap<>();
		for (Proset proset : prosets) {
			if (isAvailable(proset, entity)) {
				if (getAssignment(proset, entity) != null) {
					found.put("A", true);
				} else {
					found.put("U", true);
				}
			}
		}
		if (found.size() > 1) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null for an unavailable cell, which callers can tell apart from unassigned.
	 */
	public AssignType getAssignType(int y, int x) {
		if (!isAvailable(y, x)) {
			return null;
		}

		SetupEntity entity = getEntity(x);
		return resolveAssignType(prosets.get(y), entity);
	}

	/**
	 * An entry flagged deleted reads as unassigned, so a pending delete already shows as the new
	 * state.
	 */
	private AssignType resolveAssignType(Proset proset, SetupEntity entity) {
		SetupEntityAssignment assignment = assignments.get(assignmentKey(proset, entity));
		if (assignment == null || assignment.isDeleted()) {
			return AssignType.unassigned;
		}
		return AssignType.assigned;
	}

	private String assignmentKey(Proset proset, SetupEntity entity) {
		return buildKey(proset.getConnectionId(), proset.getPermsetId(), entity.getId());
	}

	/**
	 * Parts are joined as connection-entity-permset: connection C1, permset P1 and entity E1 give
	 * C1-E1-P1. Note that the arguments come with the permset before the entity.
	 */
	private String buildKey(String connectionId, String permsetId, String setupEntityId) {
		return connectionId + "-" + setupEntityId + "-" + permsetId;
	}

	/**
	 * Cells that are unavailable, or whose proset is not editable, are ignored without any signal.
	 */
	public void setAssignType(int y, int x, AssignType type) {
		if (!isAvailable(y, x)) {
			return;
		}
		if (!isEditable(y, x)) {
			return;
		}

		SetupEntity entity = getEntity(x);
		applyAssignType(prosets.get(y), entity, type);
	}

	/**
	 * No entry and a type other than unassigned creates an entry, while no entry and unassigned
	 * does nothing. An unsaved entry (null id) set to unassigned is removed outright. A saved
	 * entry is only flagged deleted, or unflagged when assigned again, so getPendingAssignments
	 * hands it over for deletion.
	 */
	private void applyAssignType(Proset proset, SetupEntity entity, AssignType type) {
		String assignmentKey = assignmentKey(proset, entity);
		SetupEntityAssignment assignment = assignments.get(assignmentKey);
		if (assignment == null) {
			if (type != AssignType.unassigned) {
				// The entity id is looked up by full name in the proset's own connection, and the
				// lookup throws BusinessException when that connection has no such entity.
				assignment = new SetupEntityAssignment(lookupEntityId(proset.getConnection(), entity.getFullName()), proset.getPermsetId());
				assignment.setConnection(proset.getConnection());
				assignments.put(assignmentKey, assignment);
			}
		} else {
			if (type == AssignType.unassigned) {
				if (assignment.getId() == null) {
					assignments.remove(assignmentKey);
				} else {
					assignment.setDeleted(true);
				}
			} else {
				assignment.setDeleted(false);
			}
		}
		// Editing a cell clears its stored errors, so hasErrors reports false for it until the
		// next save.
		if (assignment != null) {
			assignment.clearErrors();
		}
	}

	private String lookupEntityId(SalesforceConnection connection, String permissionName) {
		SetupEntity entity = connection.getCompareProSets().findSetupEntity(entityType, permissionName);
		if (entity == null) {
			throw new BusinessException(entityType.getLabel() + " entity not found for [" + permissionName + "]");
		}
		return entity.getId();
	}

	/**
	 * Check if the assignment modified
	 */
	public boolean isChanged(int y, int x) {
		if (!isAvailable(y, x)) {
			return false;
		}

		SetupEntity entity = getEntity(x);
		return isChanged(prosets.get(y), entity);
	}

	/**
	 * Only presence and the deleted flag are compared. A saved entry whose working copy is now
	 * flagged deleted counts as changed, and so does a working entry with no saved counterpart.
	 */
	public boolean isChanged(Proset proset, SetupEntity entity) {
		String assignmentKey = assignmentKey(proset, entity);
		SetupEntityAssignment assignment = assignments.get(assignmentKey);
		SetupEntityAssignment savedAssignment = savedAssignments.get(assignmentKey);
		if (savedAssignment == null && assignment == null) {
			return false;
		}

		if (savedAssignment == null || assignment == null) {
			return true;
		}

		if (savedAssignment.isDeleted() != assignment.isDeleted()) {
			return true;
		}
		return false;
	}

	/**
	 * Checks run in order: the unavailable message, then the entry's errors as text; otherwise the
	 * result is null.
	 */
	public String getValidationMessage(int y, int x) {
		if (!isAvailable(y, x)) {
			return entityType.getLabel() + " [" + getEntity(x).getFullName() + "] is not available in connection [" + prosets.get(y).getConnection().getName() + "]";
		}

		SetupEntityAssignment assignment = getAssignment(y, x);
		if (assignment == null) {
			return null;
		}

		if (!assignment.getErrors().isEmpty()) {
			return assignment.getErrors().toString();
		}

		isChanged(y, x);

		return null;
	}

	private SetupEntityAssignment getAssignment(int y, int x) {
		SetupEntity entity = getEntity(x);
		return getAssignment(prosets.get(y), entity);
	}

	private SetupEntityAssignment getAssignment(Proset proset, SetupEntity entity) {
		String key = assignmentKey(proset, entity);
		return assignments.get(key);
	}

	/**
	 * The working entry is replaced by a fresh deep clone of the saved one, so later edits leave
	 * the snapshot alone; with no saved entry the cell ends up with none.
	 */
	public void resetAssignment(Integer y, Integer x) {
		if (!isAvailable(y, x)) {
			return;
		}
		SetupEntity entity = entities.get(x);
		String key = assignmentKey(prosets.get(y), entity);
		assignments.remove(key);
		SetupEntityAssignment assignment = savedAssignments.get(key);
		if (assignment != null) {
			assignments.put(key, assignment.deepClone());
		}
	}

	public void clearErrors() {
		for (SetupEntityAssignment assignment : assignments.values()) {
			assignment.clearErrors();
		}
	}

	/**
	 * Call this after a save has written ids and errors onto the entries. Errored entries are
	 * skipped, so they stay pending and keep their old snapshot. Deleted entries leave both maps,
	 * and the rest are snapshotted again.
	 */
	public void commitAssignments() {
		// The loop removes from assignments, so it walks a list built from the values rather than
		// the live map view.
		for (SetupEntityAssignment assignment : listOf(assignments.values())) {
			if (assignment.isErrored()) {
				continue;
			}
			String assignmentKey = buildKey(assignment.getConnection().getId(), assignment.getProsetId(), assignment.getSetupEntityId());
			if (assignment.isDeleted()) {
				savedAssignments.remove(assignmentKey);
				assignments.remove(assignmentKey);
			} else {
				savedAssignments.put(assignmentKey, assignment.deepClone());
			}
		}
	}

	public List<Proset> getProsets() {
		return prosets;
	}

	public List<SetupEntity> getEntities() {
		return entities;
	}

	/**
	 * Negative indices yield false; any other index must lie inside the filtered lists.
	 */
	public boolean hasErrors(int y, int x) {
		if (x < 0 || y < 0) {
			return false;
		}

		String assignmentKey = assignmentKey(prosets.get(y), getEntity(x));
		SetupEntityAssignment assignment = assignments.get(assignmentKey);
		if (assignment != null) {
			if (!assignment.getErrors().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	public boolean hasAnyErrors() {
		return assignments.values().stream().filter(assignment -> !assignment.getErrors().isEmpty()).findFirst().isPresent();
	}

	public List<String> getErrors(int y, int x) {
		SetupEntityAssignment assignment = getAssignment(y, x);
		return assignment == null ? new ArrayList<>() : assignment.getErrors();
	}

	/**
	 * Collects the entries that are new (null id) or flagged deleted, errored ones included; an
	 * entry with an id and no delete flag is already saved and is skipped.
	 */
	public List<SetupEntityAssignment> getPendingAssignments() {
		List<SetupEntityAssignment> pendings = new ArrayList<>();
		for (String key : assignments.keySet()) {
			SetupEntityAssignment assignment = assignments.get(key);
			if (!assignment.isDeleted() && assignment.getId() != null) {
				// skip as the assignment is unchanged
				continue;
			}
			pendings.add(assignment);
		}
		return pendings;
	}

	/**
	 * Only the proset decides, and x is not used: profiles and custom permission sets are
	 * editable.
	 */
	public boolean isEditable(int y, int x) {
		Proset proset = prosets.get(y);
		if (!proset.isProfile() && !proset.isCustom()) {
			// standard permission sets are not editable
			return false;
		}
		return true;
	}

	public boolean isAvailable(int y, int x) {
		return isAvailable(prosets.get(y), getEntity(x));
	}

	/**
	 * Example: if a connection's name list holds accountadmin, an entity named AccountAdmin is
	 * available to every proset of that connection.
	 */
	public boolean isAvailable(Proset proset, SetupEntity entity) {
		return connectionEntityNames.get2(proset.getConnectionId()).contains(entity.getFullName().toLowerCase());
	}

	/**
	 * Example: with 10 of 40 entities and all 5 prosets shown, the text reads Showing 10 of 40,
	 * then the plural label, then and 5 Profiles/Permsets.
	 */
	public String getSummary() {
		String entitySummary = allEntities.size() == entities.size()
				? entities.size() + " " + entityType.getPluralLabel()
						: entities.size() + " of " + allEntities.size() + " " + entityType.getPluralLabel();

		String prosetSummary = allProsets.size() == prosets.size()
				? prosets.size() + " Profiles/Permsets" : prosets.size() + " of " + allProsets.size() + " Profiles/Permsets";

		return "Showing " + entitySummary + " and " + prosetSummary;
	}

	public String getProsetLabel(int x) {
		return getProsetDisplayName(prosets.get(x));
	}


	/**
	 * The text is the decoded label, then the kind in parentheses with an asterisk for non-custom
	 * prosets and an optional license, then the connection name. For example, a custom permset
	 * Sales Ops with no license on connection Prod gives Sales Ops, newline, (Permset), newline,
	 * Prod. The proset filter matches against this whole text.
	 */
	public String getProsetDisplayName(Proset proset) {
		String label = urlDecode(proset.getLabel());
		if (proset.isProfile() && label.equals("Admin")) {
			label = "System Administrator";
		}
		return (label + "\n(" + (proset.isProfile() ? "Profile" : "Permset")
				+ (proset.isCustom() ? "" : "*") + (isBlank(proset.getLicense()) ? "" : " - " + proset.getLicense()) + ") \n "
				+ proset.getConnection().getName()).trim();
	}


	public Proset getProset(Integer x) {
		return prosets.get(x);
	}

	/**
	 * Other prosets are picked out by id, so the source is left out even when another proset
	 * shares its label.
	 */
	public void propagateAssignment(int x, List<Integer> entityIndexes) {
		// set the same assignment to the other profiles/permsets
		Proset sourceProset = getProset(x);
		propagateAssignment(entityIndexes, sourceProset, prosets.stream().filter(prf -> !prf.getId().equals(sourceProset.getId())).collect(Collectors.toList()));
	}

	/**
	 * For each destination and each entity index into entities, the source's assign type is copied
	 * through applyAssignType. A source entry flagged deleted copies as unassigned. Creating an
	 * entry in a destination whose connection lacks the entity makes lookupEntityId throw.
	 */
	public void propagateAssignment(List<Integer> entityIndexes, Proset sourceProset, List<Proset> destinationProsets) {
		for (Proset proset : destinationProsets) {
			for (Integer entityIndex : entityIndexes) {
				applyAssignType(proset, getEntity(entityIndex), resolveAssignType(sourceProset, getEntity(entityIndex)));
			}
		}
	}
}
