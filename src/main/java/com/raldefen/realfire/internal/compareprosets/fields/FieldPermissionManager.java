/*
 * Tracks field-level read and edit permissions for a set of prosets, keeping an editable working
 * map beside a deep-cloned baseline map, both keyed by connection id, permset id and field full
 * name. The constructor loads both maps from the supplied security info. Index-based accessors
 * turn a proset index and a visible-field index into a permission, creating a blank one on demand
 * when the field exists in that proset's connection. applyFilter narrows the visible field list,
 * and every index-based method resolves field positions against that filtered list, so positions
 * shift after each filter. Edits go through applyAccessType, differs compares working against
 * baseline to report changes, and commitChanges promotes unerrored edits to the new baseline.
 */
package com.raldefen.realfire.internal.compareprosets.fields;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.realfire.internal.compareprosets.FilterMode;
import com.raldefen.realfire.internal.compareprosets.ProsetListFilter;
import com.raldefen.realfire.internal.compareprosets.SourceFilter;
import com.raldefen.realfire.internal.compareprosets.fields.model.FieldAccessType;
import com.raldefen.realfire.internal.compareprosets.fields.model.FieldPermission;
import com.raldefen.realfire.internal.compareprosets.fields.model.GlobalFieldSecurityInfo;
import com.raldefen.realfire.internal.compareprosets.fields.model.SecurityField;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FieldPermissionManager extends ProsetListFilter {
	/**
	 * Baseline snapshot compared against the working map to detect changes; only the constructor
	 * and commitChanges write to it.
	 */
	private Map<String, FieldPermission> initialPermissions = Dtils.newMapIgnoreCase();
	/**
	 * Working permissions, edited in place; it also grows when getOrCreatePermission stores blank
	 * entries for fields that had no loaded permission.
	 */
	private Map<String, FieldPermission> permissions = Dtils.newMapIgnoreCase();
	private List<SecurityField> allFields;
	private List<SecurityField> visibleFields;
	/**
	 * Number of distinct sObject names across all fields, computed once in the constructor and
	 * used only by getSummary.
	 */
	private int objectCount;
	private SourceFilter filterState;

	public FieldPermissionManager(GlobalFieldSecurityInfo si) {
		super(si.getProsets());
		this.allFields = si.getFields();
		// Starts as the same list instance as allFields, which is also what an unfiltered view
		// restores.
		this.visibleFields = allFields;
		for (FieldPermission fp : si.getPermissions()) {
			String key = buildKey(fp.getConnection().getId(), fp.getPermsetId(), fp.getField());
			permissions.put(key, fp);
			// The baseline holds a deep clone, so later setRead and setEdit calls on the working
			// object leave it untouched.
			initialPermissions.put(key, fp.deepClone());
		}
		objectCount = countObjects();
	}

	/**
	 * Each sObject name is put as a key with a dummy value, so a repeated name adds no new entry
	 * and size() gives the distinct count.
	 */
	private int countObjects() {
		StringMap so = new StringMap();
		for (SecurityField f : allFields) {
			so.put(f.getSobjectName(), true);
		}
		return so.size();
	}

	public List<SecurityField> getVisibleFields() {
		return visibleFields;
	}

	public void applyFilter(FilterMode filterMode, SourceFilter filterState, String searchKey) {
		// With no search, mode all and an all-sources filter, the full list is restored without
		// storing the new search, mode or filter state.
		if(Dtils.isBlank(searchKey) && filterMode == FilterMode.all && filterState.isAll()) {
			this.visibleFields = allFields;
			return;
		}
		setSearchFilter(searchKey);
		// Mode and filter state must be stored before the stream runs, because matchesFilter reads
		// these fields rather than parameters.
		this.filterMode = filterMode;
		this.filterState = filterState;
		this.visibleFields = allFields.stream() 
				.filter(f -> matchesFilter(f))
				.collect(Collectors.toList());
	}
	
	/**
	 * Runs three stages in turn: search on the UI label, source filter on the field name, then the
	 * mode check across visible prosets. For example, with two visible prosets coded "R" and "U",
	 * mode edit passes, difference passes because two distinct codes exist, and same fails.
	 */
	private boolean matchesFilter(SecurityField f) {
        boolean isMatch = matchesSearch(f.getUILabel());
		if(!isMatch || filterMode == FilterMode.all && filterState.isAll()) {
			return isMatch;
		}
		// Only the field name is matched here; the first argument is passed as null.
		boolean matchesFiter = filterState.matches(null, f.getName());
		if(!matchesFiter || filterMode == FilterMode.all) {
			return matchesFiter;
		}
		switch(filterMode) {
		case read:
			return hasAccessCode(f, "R");
		case edit:
			return hasAccessCode(f, "U");
		case anyaccess:
			return hasAnyAccessCode(f);
		case noaccess:
			return hasNoAccessCode(f);
		case modified:
			return hasChangedAccess(f);
		case not_applicable:
			return hasNoPermission(f);
		case difference:
			return hasMixedAccess(f);
		case same:
			return !hasMixedAccess(f);
		case error:
			return hasErrors(f);
		default:
			return true;
		}
	}

	// True when the field is not available for at least one of the prosets
	private boolean hasNoPermission(SecurityField f) {
		for(Proset p: visibleProsets) {
			FieldPermission fp = getOrCreatePermission(p, f);
			// Null means the proset's connection lacks this field, since getOrCreatePermission
			// creates a blank permission in every other case.
			if(fp == null) {
				return true;
			}
		}
		return false;
	}
	
	private boolean hasAccessCode(SecurityField f, String accessCode) {
		for(Proset p: visibleProsets) {
			FieldPermission fp = getOrCreatePermission(p, f);
			if(fp != null) {
				String ac = fp.getAccessCode();
				// A blank requested code matches a permission whose code is also blank; otherwise
				// the match is exact and case-sensitive.
				if(Dtils.isBlank(accessCode) && Dtils.isBlank(ac)) {
					return true;
				} else if(ac.equals(accessCode)) {
					return true;
				}
			}
		}
		return false;
	}
	
	private boolean hasAnyAccessCode(SecurityField f) {
		for(Proset p: visibleProsets) {
			FieldPermission fp = getOrCreatePermission(p, f);
			if(fp != null && Dtils.isNotBlank(fp.getAccessCode())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True when every visible proset either lacks the field or has a blank access code, and also
	 * when no prosets are visible.
	 */
	private boolean hasNoAccessCode(SecurityField f) {
		for(Proset p: visibleProsets) {
			FieldPermission fp = getOrCreatePermission(p, f);
			if(fp != null && Dtils.isNotBlank(fp.getAccessCode())) {
				return false;
			}
		}
		return true;
	}
	
	private boolean hasChangedAccess(SecurityField f) {
		for(Proset p: visibleProsets) {
			if(isChanged(p, f)) {
				return true;
			}
		}
		return false;
	}

	private boolean hasErrors(SecurityField f) {
		for(Proset p: visibleProsets) {
			FieldPermission fp = getOrCreatePermission(p, f);
			if(fp != null && fp.isErrored()) {
				return true;
			}
		}
		return false;
	}
	public boolean hasMixedAccess(int fieldPos) {
		return hasMixedAccess(getField(fieldPos));
	}

	public boolean hasMixedAccess(SecurityField f) {
		// Distinct access codes become map keys, and prosets lacking the field are skipped. Codes
		// "R" and "R" give one key, so false; "R" and "" give two keys, so true.
		Map<String, Boolean> ac = new HashMap<>();
		for(Proset p: visibleProsets) {
			FieldPermission fp = getOrCreatePermission(p, f);
			if(fp != null) {
				ac.put(fp.getAccessCode(), true);
			}
		}
		if(ac.size() > 1) {
			return true;
		}
		return false;
	}

	public void setAccess(int profileIndex, int fieldIndex, FieldAccessType accessType) {
		if(!isAvailable(profileIndex, fieldIndex)) {
			return;
		}
		FieldPermission fp = getPermission(profileIndex, fieldIndex);
		applyAccessType(fp, accessType);
	}

	public void applyAccessType(FieldPermission fp, FieldAccessType accessType) {
		// For the edit type, a field the connection marks read-only gets read set while its edit
		// flag keeps its previous value.
		boolean readOnly = fp.getConnection().getCompareProSets().getFieldSecurity().isReadOnly(fp.getField());
		switch(accessType) {
		case none:
			fp.setEdit(false);
			fp.setRead(false);
			break;
		case read:
			fp.setEdit(false);
			fp.setRead(true);
			break;
		case edit:
			if(!readOnly) {
				fp.setEdit(true);
			}
			fp.setRead(true);
			break;
		}
		// Every access change clears earlier errors on the permission, whichever type was applied.
		fp.clearErrors();
	}

	public boolean isChangedAt(int profileIndex, int fieldIndex) {
		if(!isAvailable(profileIndex, fieldIndex)) {
			return false;
		}
		FieldPermission fp = getPermission(profileIndex, fieldIndex);
		return differs(getInitialPermission(profileIndex, fieldIndex), fp);
	}
	
	public boolean isChanged(Proset p, SecurityField f) {
		if(!isFieldInProset(p, f)) {
			return false;
		}
		FieldPermission fp = getOrCreatePermission(p, f);
		return differs(getInitialPermission(p, f), fp);
	}

	/**
	 * With no baseline, as for a lazily created permission, it counts as changed unless the
	 * current one is no access. Otherwise only the read and edit flags are compared.
	 */
	private boolean differs(FieldPermission original, FieldPermission modified) {
		if(original == null) {
			return !modified.isNoAccess();
		}
		if(original.isRead() != modified.isRead()) return true;
		if(original.isEdit() != modified.isEdit()) return true;
		return false;
	}

	public String getStatusMessage(int profileIndex, int fieldIndex) {
		// Messages take precedence in this order: field unavailable, then stored errors, then an
		// initial-versus-current pair for a change, then plain current access.
		if(!isAvailable(profileIndex, fieldIndex)) {
			return "Field is not available in connection [" + 
					getProset(profileIndex).getConnection().getName() + "]";
		}
		FieldPermission fp = getPermission(profileIndex, fieldIndex);
		if(fp == null) {
			return "";
		}

		List<String> errors = fp.getErrors();
		if(!errors.isEmpty()) {
			return errors.toString();
		}

		if(isChangedAt(profileIndex, fieldIndex)) {
			FieldPermission initial = initialPermissions.get(buildKey(fp.getConnection().getId(), fp.getPermsetId(), fp.getField()));
			// For example, a baseline with read only and a current value with read and edit gives
			// "Initial: Read" and "Current: Read, Edit" on two lines.
			return "Initial: " + describeAccess(initial) + "\n" + "Current: " + describeAccess(fp);
		} else {
			return describeAccess(fp);
		}
	}

	private String describeAccess(FieldPermission fp) {
		if(fp == null) return null;
		// Blank labels are dropped before joining, so a permission with neither flag set describes
		// as an empty string.
		return Dtils.listOf(fp.isRead() ? "Read" : "", 
				fp.isEdit() ? "Edit" : "")
				.stream().filter(d -> Dtils.isNotBlank(d)).collect(Collectors.joining(", "));
	}
	
	public void clearAllErrors() {
		for(FieldPermission fp: permissions.values()) {
			fp.clearErrors();
		}
	}

	/*
	 * Makes every non-errored current permission the new initial permission
	 */
	public void commitChanges() {
		for(String key: Dtils.listOf(permissions.keySet())) {
			FieldPermission fp = permissions.get(key);
			if(!fp.isErrored()) {
				if(!fp.isEdit() && !fp.isRead()) {
					// A permission left with no access has its id cleared before it becomes the
					// baseline.
					fp.setId(null);
				}
				initialPermissions.remove(key);
				// A fresh deep clone becomes the baseline, so later edits to the working object
				// count as changes again.
				initialPermissions.put(key, fp.deepClone());
			}
		}
	}

	public String getSummary() {
		// With 120 fields, 30 of them visible, and 8 objects, this yields "Showing 30 of 120
		// Fields from 8 Objects and " followed by describeCount().
		String count = allFields.size() == visibleFields.size() ? 
				visibleFields.size() + "" 
				: visibleFields.size() + " of " + allFields.size();
		count = count + " Fields from " + objectCount + " Objects";
		return "Showing " + count + " and " + describeCount();
	}

	public SecurityField getField(int fieldIndex) {
		return visibleFields.get(fieldIndex);
	}
	
	public FieldPermission getPermission(int profileIndex, int fieldIndex) {
		return getOrCreatePermission(getProset(profileIndex), getField(fieldIndex));
	}

	/**
	 * Returns null only when the proset's connection lacks the field. Otherwise it returns the
	 * stored permission, or stores and returns a new one carrying the connection, the field full
	 * name and the permset id, so later edits on it persist. Mere reads through this method can
	 * therefore add entries to the working map.
	 */
	public FieldPermission getOrCreatePermission(Proset p, SecurityField f) {
		if(!isFieldInProset(p,f)) {
			return null;
		}
		String key = permissionKey(p, f);
		FieldPermission fp = permissions.get(key);
		if(fp == null) {
			fp = new FieldPermission();
			fp.setConnection(p.getConnection());
			fp.setField(f.getFullName());
			fp.setPermsetId(p.getPermsetId());
			permissions.put(key, fp);
		}
		return fp;
	}
	
	
	public FieldPermission getInitialPermission(int profileIndex, int fieldIndex) {
		return getInitialPermission(getProset(profileIndex), getField(fieldIndex));
	}
	
	
	public FieldPermission getInitialPermission(Proset p, SecurityField f) {
		return initialPermissions.get(permissionKey(p, f));
	}


	public boolean isAvailable(int profileIndex, int fieldIndex) {
		return isFieldInProset(getProset(profileIndex), getField(fieldIndex));
	}

	public boolean isFieldInProset(Proset p, SecurityField f) {
		return p.getConnection().getCompareProSets().getFieldSecurity().containsField(f.getFullName());
	}
	
	private String permissionKey(Proset p, SecurityField f) {
		return buildKey(p.getConnectionId(), p.getPermsetId(), f.getFullName());
	}
	
	
	/**
	 * Joins the parts with hyphens, for example connection "c1", permset "p9" and field
	 * "Account.Name" give "c1-p9-Account.Name".
	 */
	private String buildKey(String connId, String permsetId, String field) {
		return connId + "-" + permsetId + "-" + field;
	}

	public boolean hasErrorsAt(int profileIndex, int fieldIndex) {
		FieldPermission fp = getPermission(profileIndex, fieldIndex);
		if(fp == null) return false;
		return fp.isErrored();
	}

	
	/**
	 * Working entries with no baseline count as changes only when they grant some access,
	 * following differs.
	 */
	public boolean hasChanges() {	
		for(String key: permissions.keySet()) {
			FieldPermission initial = initialPermissions.get(key);
			FieldPermission modified = permissions.get(key);
			if(differs(initial, modified)) return true;
		}
		return false;
	}

	/*
	 * Replace the current permission with a copy of the initial permission
	 */
	public void resetPermission(Integer profileIndex, Integer fieldIndex) {
		if(!isAvailable(profileIndex, fieldIndex)) {
			return;
		}
		FieldPermission ip = getInitialPermission(profileIndex, fieldIndex);
		String key = permissionKey(getProset(profileIndex), getField(fieldIndex));
		// Without a baseline the working entry is removed, so the next lookup recreates a blank
		// permission.
		if(ip == null) {
			permissions.remove(key);
		} else {
			permissions.put(key, ip.deepClone());
		}
	}

	public List<FieldPermission> getChangedPermissions() {
		// Applies the same comparison as hasChanges and returns the working objects themselves.
		return permissions.keySet()
				.stream().filter(key -> differs(initialPermissions.get(key), permissions.get(key)))
				.map(key -> permissions.get(key))
				.collect(Collectors.toList());
	}

	public boolean hasAnyError() {
		return permissions.values().stream().filter(fp -> !fp.getErrors().isEmpty()).findFirst().isPresent();
	}

	public List<String> getErrors(int profileIndex, int fieldIndex) {
		FieldPermission fp = getPermission(profileIndex, fieldIndex);
		if(fp == null) {
			return new ArrayList<>();
		}
		return fp.getErrors();
	}

	public void copyAccessToOthers(int profileIndex, List<Integer> fieldPositions) {
		Proset srcProfile = getProset(profileIndex);
		// Destinations are the visible prosets whose id differs from the source proset's id.
		copyAccess(fieldPositions, srcProfile, 
				visibleProsets
						.stream()
						.filter(p -> !p.getId().equals(srcProfile.getId()))
						.collect(Collectors.toList()));
	}

	public void copyAccess(List<Integer> fieldPositions, Proset srcProfile, List<Proset> destProfiles) {
		for(Proset destProfile: destProfiles) {
			// Field positions index the filtered visible list, and any pair where either proset
			// lacks the field is skipped.
			for(Integer pos: fieldPositions) {
				FieldPermission srcAccess = getOrCreatePermission(srcProfile, getField(pos));
				FieldPermission destAccess = getOrCreatePermission(destProfile, getField(pos));
				if(srcAccess == null || destAccess == null) continue;
				copyAccessLevel(srcAccess, destAccess);
			}
		}
	}

	private void copyAccessLevel(FieldPermission src, FieldPermission dest) {
		// Edit on the source takes precedence over read. Going through applyAccessType means
		// read-only destination fields are not given edit, and each destination's errors are
		// cleared.
		if(!src.isRead() && !src.isEdit()) {
			applyAccessType(dest, FieldAccessType.none);
		} else if(src.isEdit()) {
			applyAccessType(dest, FieldAccessType.edit);
		} else {
			applyAccessType(dest, FieldAccessType.read);
		}
	}



	
}
