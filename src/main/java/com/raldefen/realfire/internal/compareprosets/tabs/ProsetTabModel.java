/*
 * Holds an editable grid of tab visibility assignments for a set of profiles and permission sets
 * (prosets), possibly from several connections, with rows and columns addressed by index into
 * filtered "visible" lists. The constructor indexes every assignment by a connection-proset-tab
 * key into a working map and into a deep-cloned baseline map. Edits touch only the working map,
 * and comparing the two maps yields modified cells and the list of changes to save. Filters
 * rebuild the visible lists, and every index-based method reads them, so an index taken before a
 * filter change can point at a different row afterward. commitChanges folds successful edits back
 * into the baseline.
 */
package com.raldefen.realfire.internal.compareprosets.tabs;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.MultiValueMap;
import com.raldefen.realfire.internal.common.TextFilter;
import com.raldefen.realfire.internal.compareprosets.FilterMode;
import com.raldefen.realfire.internal.compareprosets.SourceFilter;
import com.raldefen.realfire.internal.compareprosets.tabs.model.GlobalTabSecurityInfo;
import com.raldefen.realfire.internal.compareprosets.tabs.model.TabAssignType;
import com.raldefen.realfire.internal.compareprosets.tabs.model.TabAssignment;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.TabRecord;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ProsetTabModel {
	
	private Map<String, String> licenseLabels
	= Dtils.mapOf("Standard","Salesforce", "PowerPartner","Gold Partner"
	,"CsnOnly","Chatter Free","Guest","Chatter External");
	/**
	 * Working copy keyed by buildKey; it keeps edits, including entries flagged deleted, until
	 * they are committed or reset.
	 */
	private Map<String,TabAssignment> assignmentsByKey
	 = Dtils.newMapIgnoreCase();
	/**
	 * Baseline for change detection; each entry is a deep clone, so mutating a working entry never
	 * alters it.
	 */
	private Map<String,TabAssignment> savedAssignmentsByKey
	= Dtils.newMapIgnoreCase();
	
	private List<Proset> allProsets;
	private List<Proset> visibleProsets;
	private List<TabRecord> allTabs;
	private List<TabRecord> visibleTabs;
	private FilterMode filterMode;
	
	/**
	 * For each connection id, the lower-cased names of the tabs that exist in that connection;
	 * isTabInProset lower-cases its side too, so the lookup ignores case.
	 */
	private MultiValueMap<String,String> connectionTabNames = new MultiValueMap<>();

	protected TextFilter tabNameFilter = new TextFilter(true);
	protected TextFilter prosetNameFilter = new TextFilter(true);
	private SourceFilter compareOptions;



	public ProsetTabModel(GlobalTabSecurityInfo info) {
		this.allTabs = info.getEntities();
		this.visibleTabs = allTabs;
		
		this.allProsets = info.getProsets();
		this.visibleProsets = allProsets;
		for (TabAssignment a : info.getAssignments()) {
			// This must equal what assignmentKey builds from a proset (connection id, permset id,
			// tab name), since every later lookup goes through assignmentKey.
			String key = buildKey(a.getConnection().getId(),a.getProsetId(), a.getTabName());
			assignmentsByKey.put(key,  a);
			savedAssignmentsByKey.put(key,  a.deepClone());
		}
		
		// The availability of a cell comes from this index, built from each connection's own tab
		// list rather than from the assignments.
		for (SalesforceConnection conn : info.getInfoByConnMap().keySet()) {
			for (TabRecord t : info.getTabAccessInfo(conn).getEntities()) {					
				connectionTabNames.put(conn.getId(), t.getName().toLowerCase());
			}
		}

	}

	/**
	 * A blank filter restores the full list; otherwise prosets are matched on their multi-line
	 * display name, so text in the license or connection name also matches.
	 */
	public void setProsetFilter(String filter) {
		prosetNameFilter.setFilter(filter);
		if (Dtils.isBlank(filter)) {
			visibleProsets = allProsets;
		} else {
			visibleProsets = allProsets.stream()
			.filter(p -> matchesProsetFilter(getProsetDisplayName(p)))
			.collect(Collectors.toList());
		}
	}
	
	protected boolean matchesProsetFilter(String prosetName) {
		return prosetNameFilter.matches(prosetName);
	}


	public void setTabFilter(FilterMode filterMode, SourceFilter sourceFilter, String filter) {
		// With a blank name filter, mode all and a source filter that accepts everything, the full
		// list is shown without testing each tab.
		if (Dtils.isBlank(filter) && filterMode == FilterMode.all && sourceFilter.acceptsAll()) {
			visibleTabs = allTabs;
			return;
		}
		
		this.filterMode = filterMode;
		this.compareOptions = sourceFilter;

		this.tabNameFilter.setFilter(filter);

		// State-based modes scan visibleProsets, so the result reflects the proset filter in
		// effect now; a later proset filter change does not re-run this.
		visibleTabs = allTabs.stream()
			.filter(t -> matchesTabFilter(t))
		.collect(Collectors.toList());
	}
	
	/**
	 * Checks run from cheapest to costliest: label text, then the source filter on the tab name,
	 * then a per-proset scan chosen by filterMode.
	 */
	private boolean matchesTabFilter(TabRecord t) {
		if (!this.tabNameFilter.matches(t.getUILabel()) ) {
			return false;
		}
		
		if (filterMode == FilterMode.all && compareOptions.acceptsAll()) {
			return true;
		}
		
		if (!compareOptions.accepts(null,t.getName())) {
			return false;
		}

		if (filterMode == FilterMode.all) {
			return true;
		}

		switch (filterMode) {
		case difference:
			return hasMixedAssignments(t);
		case same:
			return !hasMixedAssignments(t);
		case error:
			return hasErrorInSomeProset(t);
		case noaccess:
			return isUnassignedInAllProsets(t);
		case unassigned:
			return isUnassignedInSomeProset(t);
		case defaultoff:
			return isDefaultOffInSomeProset(t);
		case defaulton:
			return isDefaultOnInSomeProset(t);
		case not_applicable:
			return isMissingFromSomeProset(t);
		case modified:
			return isModifiedInSomeProset(t);
		default:
			return true;
		}
	}
	
	/**
	 * True as soon as one visible proset's connection lacks the tab.
	 */
	private boolean isMissingFromSomeProset(TabRecord t) {
		for (Proset p : visibleProsets) {
			if (!isTabInProset(p, t)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Prosets whose connection lacks the tab are skipped, and a deleted assignment counts as
	 * unassigned, not as default on.
	 */
	private boolean isDefaultOnInSomeProset(TabRecord t) {
		for (Proset p : visibleProsets) {
			if (!isTabInProset(p, t)) {
				continue;
			}

			TabAssignment assignment = getAssignment(p, t);
			if (assignment != null && !assignment.isDeleted() && assignment.isDefaultOn()) {
				return true;
			}
		}
		return false;
	}

	private boolean isDefaultOffInSomeProset(TabRecord t) {
		for (Proset p : visibleProsets) {
			if (!isTabInProset(p, t)) {
				continue;
			}

			TabAssignment assignment = getAssignment(p, t);
			if (assignment != null && !assignment.isDeleted() && !assignment.isDefaultOn()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Counts a tab that exists in the connection but has no assignment, or only one flagged
	 * deleted.
	 */
	private boolean isUnassignedInSomeProset(TabRecord t) {
		for (Proset p : visibleProsets) {
			if (!isTabInProset(p, t)) {
				continue;
			}

			TabAssignment assignment = getAssignment(p, t);
			if (assignment == null || assignment.isDeleted()) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isModifiedInSomeProset(TabRecord t) {
		for (Proset p : visibleProsets) {
			if (isModified(p,t)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This scan does not skip prosets whose connection lacks the tab; such cells simply have no
	 * assignment.
	 */
	private boolean hasErrorInSomeProset(TabRecord t) {
		for (Proset p : visibleProsets) {
			TabAssignment a = getAssignment(p, t);
			if (a != null && a.isErrored()) {
				return true;
			}
		}
		
		return false;
	}

	public boolean hasMixedAssignments(int featureIndex) {
		return hasMixedAssignments(getTabRecord(featureIndex));
	}

	private TabRecord getTabRecord(int featureIndex) {
		return visibleTabs.get(featureIndex);
	}

	/**
	 * With no visible prosets, the result is true.
	 */
	private boolean isUnassignedInAllProsets(TabRecord t) {
		for (Proset p : visibleProsets) {
			TabAssignment assignment = getAssignment(p, t);
			if (assignment != null && !assignment.isDeleted()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Each available proset adds one state: D for default on, A for default off, U for absent or
	 * deleted. Prosets in states D, D, U give {D, U}, whose size of 2 means mixed; zero or one
	 * available proset gives false.
	 */
	public boolean hasMixedAssignments(TabRecord t) {
		Map<String,Boolean> statuses = new HashMap<>();
		for (Proset p : visibleProsets) {
			if (! isTabInProset(p, t)) {
				continue;
			}
			TabAssignment assignment = getAssignment(p, t);
			if (assignment != null && !assignment.isDeleted()) {
				if (assignment.isDefaultOn()) {
					statuses.put("D", true);
				} else {
					statuses.put("A", true);
				}
			} else {
				statuses.put("U", true);
			}
			
		}
		if (statuses.size() > 1) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns null, not Unassigned, for a tab missing from the proset's connection, so callers can
	 * tell the two cases apart.
	 */
	public TabAssignType getAssignType(int prosetIndex, int tabIndex) {
		if (! isAvailable(prosetIndex,tabIndex)) {
			return null;
		}
		TabRecord t = getTabRecord(tabIndex);
		return getAssignType(visibleProsets.get(prosetIndex),t);
	}

	private TabAssignType getAssignType(Proset proset, TabRecord t) {
		String key = assignmentKey(proset, t);
		TabAssignment assignment = assignmentsByKey.get(key);
		if (assignment == null || assignment.isDeleted()) {
			return TabAssignType.Unassigned;
		}
		return assignment.isDefaultOn() ? TabAssignType.DefaultOn : TabAssignType.DefaultOff;
	}

	private String assignmentKey(Proset proset, TabRecord t) {
		return buildKey(proset.getConnectionId(),proset.getPermsetId(), t.getName());
	}

	/**
	 * Connection "c1", proset "p9" and tab "Account" give "c1-p9-Account".
	 */
	private String buildKey(String connId, String prosetId, String tabName) {
		return connId + "-" + prosetId + "-" + tabName;
	}
	
	public void setAssignType(int prosetIndex, int tabIndex, TabAssignType selectedType) {
		if (! isAvailable(prosetIndex,tabIndex)) {
			return;
		}
		
		TabRecord t = getTabRecord(tabIndex);
		setAssignType(visibleProsets.get(prosetIndex),t, selectedType);
	}

	/**
	 * If there is no entry and the type is Unassigned, nothing changes; if there is no entry and
	 * the type is visible, a new assignment without an id is created. An existing entry is either
	 * re-flagged with the new type, or for Unassigned it is flagged deleted when it has an id, so
	 * saving can delete the record.
	 */
	private void setAssignType(Proset proset, TabRecord t, TabAssignType selectedType) {
		String key = assignmentKey(proset, t);
		
		TabAssignment assignment = assignmentsByKey.get(key);
		
		if (assignment == null) {
			if (selectedType == TabAssignType.Unassigned) {
				// do nothing as the tab is already un-assigned
			} else {
				assignment = new TabAssignment(t.getName(), proset.getPermsetId(), selectedType.isDefaultOn());
				assignment.setConnection(proset.getConnection());
				assignmentsByKey.put(key, assignment);
			}
		} else {
			if (selectedType == TabAssignType.Unassigned) {
				if (assignment.getId() == null) {
					// With no id the setting was never saved, so dropping the entry leaves nothing
					// to delete later.
					assignmentsByKey.remove(key);
				} else {
					assignment.setDeleted(true);
				}
			}else {
				assignment.setDeleted(false);
				assignment.setDefaultOn(selectedType.isDefaultOn());
			}
		}
		
		// Any edit clears errors left from the last save attempt; assignment stays null only in
		// the do-nothing case.
		if (assignment != null) {
			assignment.clearErrors();
		}
	}
	
	public boolean isModifiedAt(int prosetIndex, int tabIndex) {
		if (! isAvailable(prosetIndex,tabIndex)) {
			return false;
		}
		TabRecord t = getTabRecord(tabIndex);
		return isModified(visibleProsets.get(prosetIndex),t);
	}
	
	public boolean isModified(Proset proset, TabRecord t) {
		String key = assignmentKey(proset, t);
		TabAssignment flsOld = assignmentsByKey.get(key);
		TabAssignment flsNew = savedAssignmentsByKey.get(key);
		
		return differs(flsOld,flsNew);
	}
	
	/**
	 * Only presence, the deleted flag and defaultOn are compared, while ids and errors are
	 * ignored, so an assignment that gains an id on save still matches its baseline.
	 */
	private boolean differs(TabAssignment l, TabAssignment r) {
		if (l == null && r == null) {
			return false;
		}
		
		if (l == null || r == null) {
			return true;
		}
		
		if (l.isDeleted() != r.isDeleted()) {
			return true;
		}
		
		if (l.isDefaultOn() != r.isDefaultOn()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Unavailable cells get an explanatory message; otherwise the errors from the last save are
	 * returned in the list's toString form, and a cell without errors gives null.
	 */
	public String getValidationMessage(int prosetIndex, int tabIndex) {
		if (! isAvailable(prosetIndex,tabIndex)) {
			return "Tab [" + getTabRecord(tabIndex).getName() + "] is not available in connection ["
					+ visibleProsets.get(prosetIndex).getConnection().getName() + "]";
		}
		TabAssignment assignment = getAssignment(prosetIndex, tabIndex);
		
		if (assignment == null) {
			return null;
		}
		
		if (!assignment.getErrors().isEmpty()) {
			return assignment.getErrors().toString();
		}
		
		isModifiedAt(prosetIndex,tabIndex);
		
		return null;
	}

	private TabAssignment getAssignment(int prosetIndex, int tabIndex) {
		TabRecord t = getTabRecord(tabIndex);
		return getAssignment(visibleProsets.get(prosetIndex),t);
	}
	
	private TabAssignment getAssignment(Proset proset, TabRecord t) {
		String key = assignmentKey(proset, t);
		return assignmentsByKey.get(key);
	}

	/**
	 * Restores the cell to the baseline: the entry is dropped, then a deep clone of the saved one
	 * is put back when one exists, so later edits again leave the baseline untouched.
	 */
	public void resetAssignment(Integer prosetIndex, Integer tabIndex) {
		if (! isAvailable(prosetIndex,tabIndex)) {
			return;
		}
		TabRecord t = visibleTabs.get(tabIndex);
		String key = assignmentKey(visibleProsets.get(prosetIndex), t);
		assignmentsByKey.remove(key);
		
		TabAssignment tt = savedAssignmentsByKey.get(key);
		if (tt != null) {
			assignmentsByKey.put(key, tt.deepClone());
		}
	}

	public void clearErrors() {
		for (TabAssignment a : assignmentsByKey.values()) {
			a.clearErrors();
		}
	}

	/**
	 * Errored entries are skipped, so they stay out of the baseline and remain reported as
	 * changed; deleted entries leave both maps, and every other entry becomes the new baseline as
	 * a deep clone.
	 */
	public void commitChanges() {
		for (TabAssignment a : Dtils.listOf(assignmentsByKey.values())) {
			if (a.isErrored()) {
				continue;
			}
			
			String key = buildKey(a.getConnection().getId(),a.getProsetId(), a.getTabName());
			if (a.isDeleted()) {
				savedAssignmentsByKey.remove(key);
				assignmentsByKey.remove(key);
			} else {
				savedAssignmentsByKey.put(key,  a.deepClone());				
			}
		}
	}

	public List<Proset> getVisibleProsets() {
		return visibleProsets;
	}

	public List<TabRecord> getVisibleTabs() {
		return visibleTabs;
	}

	public boolean hasErrors(int prosetIndex, int tabIndex) {
		// Negative indexes return false before any list access.
		if (tabIndex < 0 || prosetIndex < 0) {
			return false;
		}
		
		String key = assignmentKey(visibleProsets.get(prosetIndex), getTabRecord(tabIndex));
		TabAssignment a = assignmentsByKey.get(key);
		if (a != null && !a.getErrors().isEmpty()) {
			return true;
		}
		return false;
	}

	public boolean hasAnyErrors() {
		return assignmentsByKey.values().stream()
			.filter(f -> !f.getErrors().isEmpty())
			.findFirst()
			.isPresent();
	}
	
	public List<String> getErrors(int prosetIndex, int tabIndex) {
		TabAssignment a = getAssignment(prosetIndex, tabIndex);
		if (a == null) {
			return new ArrayList<>();
		}
		
		return a.getErrors();
	}
	
	/**
	 * Visits every working entry regardless of filters. A never-saved entry set to Unassigned has
	 * been removed and so drops out, while a saved one is still present, flagged deleted, and is
	 * reported.
	 */
	public List<TabAssignment> getChangedAssignments() {
		List<TabAssignment> assignments = new ArrayList<>();
		
		for (String key : assignmentsByKey.keySet()) {
			TabAssignment a = assignmentsByKey.get(key);
			
			TabAssignment saved = savedAssignmentsByKey.get(key);
			
			if (differs(saved, a)) {
				assignments.add(a);
			}
		}
		
		return assignments;
	}

	public boolean isAvailable(int prosetIndex, int index) {
		return isTabInProset(visibleProsets.get(prosetIndex), getTabRecord(index));
	}

	/**
	 * Availability depends only on whether the tab name exists in the proset's connection, not on
	 * any assignment.
	 */
	public boolean isTabInProset(Proset p, TabRecord t) {
		return connectionTabNames.get2(p.getConnectionId()).contains(t.getName().toLowerCase());
	}

	/**
	 * With 40 of 120 tabs and all 5 prosets visible, this gives "Showing 40 of 120 Tabs and 5
	 * Profiles/Permsets".
	 */
	public String getSummary() {
		String tabSummary = allTabs.size() == visibleTabs.size() ? 
				visibleTabs.size() + " Tabs"
		 : visibleTabs.size() + " of " + allTabs.size() + " Tabs";

		String prosetSummary = allProsets.size() == visibleProsets.size() ? 
				visibleProsets.size() + " Profiles/Permsets"
		 : visibleProsets.size() + " of " + allProsets.size() + " Profiles/Permsets";

		return "Showing " + tabSummary + " and " + prosetSummary;
	}

	public String getProsetLabel(int i) {
		return getProsetDisplayName(visibleProsets.get(i));
	}
	
	/**
	 * The label is URL-decoded, and a profile labelled "Admin" is shown as "System Administrator".
	 * A custom permset "Sales" with license "X" on connection "Prod" gives "Sales\n(Permset - X)
	 * \n Prod"; a non-custom one gets "*" after its kind.
	 */
	public String getProsetDisplayName(Proset proset) {
		String label = Dtils.urlDecode(proset.getLabel());
		
		if (proset.isProfile() && label.equals("Admin")) {
			label = "System Administrator";
		}
		
	    return (label + "\n"
	      + "(" + (proset.isProfile() ? "Profile" : "Permset")
	      + (!proset.isCustom() ? "*" : "")
	      + (Dtils.isBlank(proset.getLicense()) ? "" : " - " + proset.getLicense())
	      + ") \n " 
	      + proset.getConnection().getName()
	      ).trim();
	}

	public Proset getProset(Integer i) {
		return visibleProsets.get(i);
	}

	/**
	 * Copies the selected proset's state for the given tab indexes to every other visible proset,
	 * excluding prosets by id.
	 */
	public void applyToOthers(int selectedIndex, List<Integer> selectedFields) {
		Proset proset = getProset(selectedIndex);
		applyToProsets(selectedFields, proset,
				visibleProsets.stream().filter(p -> !p.getId().equals(proset.getId())).collect(Collectors.toList()));
	}

	/**
	 * The values in selectedFields are indexes into visibleTabs. The private setAssignType does no
	 * availability check, and copying Unassigned onto a target with no entry changes nothing.
	 */
	public void applyToProsets(List<Integer> selectedFields, Proset source, List<Proset> targets) {
		for (Proset p: targets) {
			for (Integer f: selectedFields) {
				TabRecord t = getTabRecord(f);
				TabAssignType t2 = getAssignType(source, t);
				setAssignType(p,t,t2);
			}
		}
	}

}
