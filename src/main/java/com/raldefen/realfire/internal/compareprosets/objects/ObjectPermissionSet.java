/*
 * Holds an editable grid of object permissions, with prosets as columns and objects as rows. The
 * constructor loads each permission into a map keyed by connection id, permset id and lower-cased
 * object name, and keeps a deep clone of each as the baseline. Index-based methods read rows from
 * visibleObjects, which applyFilter replaces, so row indices are only valid for the current
 * filter. Edits go through applyAccess, which keeps dependent flags consistent. isChanged,
 * hasChanges and getChangedPermissions compare cells against the baseline, resetPermission
 * restores a cell from it, and acceptCurrent makes current values the new baseline.
 */
package com.raldefen.realfire.internal.compareprosets.objects;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.compareprosets.FilterMode;
import com.raldefen.realfire.internal.compareprosets.ProsetListFilter;
import com.raldefen.realfire.internal.compareprosets.SourceFilter;
import com.raldefen.realfire.internal.compareprosets.objects.model.GlobalObjectSecurityInfo;
import com.raldefen.realfire.internal.compareprosets.objects.model.ObjectAccessType;
import com.raldefen.realfire.internal.compareprosets.objects.model.ObjectPermission;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ObjectPermissionSet extends ProsetListFilter {
	/**
	 * Current state of every cell. It can also hold entries that getOrCreatePermission adds on
	 * first read, which have no baseline entry.
	 */
	private Map<String, ObjectPermission> permissions;
	/**
	 * Baseline snapshot, stored as deep clones so that edits to current entries leave it
	 * unchanged.
	 */
	private Map<String, ObjectPermission> initialPermissions;
	private List<SobjectSummary> objects;
	/**
	 * Rows after filtering. It starts as the same list instance as objects, and every row index in
	 * this class refers into it.
	 */
	private List<SobjectSummary> visibleObjects;
	/**
	 * Only assigned when applyFilter gets past its early return. matchesFilter dereferences it.
	 */
	private SourceFilter filter;
	
    public ObjectPermissionSet(GlobalObjectSecurityInfo res) {
    	super(res.getProsets());
    	this.permissions = Dtils.newMapIgnoreCase(); 
        this.initialPermissions = Dtils.newMapIgnoreCase(); 
    	this.objects = res.getObjects();
    	this.visibleObjects = objects;
    	
    	for(ObjectPermission p: res.getPermissions()) {
    		String key = buildKey(p.getConnection().getId(), p.getPermsetId(), p.getObject());
    		permissions.put(key, p);
    		// A separate clone is stored so that mutating the current permission does not also
    		// change its baseline.
    		initialPermissions.put(key, p.deepClone());
    	}
    }
    
    public void applyFilter(FilterMode filter, SourceFilter sobjectFilter, String searchFilter) {
    	// If no filter specified by user, no reason to filter
    	if(Dtils.isBlank(searchFilter) && filter == FilterMode.all && sobjectFilter.isUnfiltered()) {
    		this.visibleObjects = objects;
    		return;
    	}
    	
    	setSearchFilter(searchFilter);
    	
    	this.filterMode = filter;
    	this.filter = sobjectFilter;
    	
    	// Builds a new list, so row indices taken before this call may now point at different
    	// objects.
    	this.visibleObjects = objects.stream().filter(s -> matchesFilter(s)).collect(Collectors.toList());
    }
    
	/**
	 * Checks run in order: the search text against the label, then the source filter against the
	 * object name, then a check across the visible prosets that depends on the mode.
	 */
	private boolean matchesFilter(SobjectSummary s) {
		if(!matchesSearch(s.getUILabel())) {
			return false;
		}
		
		if(filterMode == FilterMode.all && filter.isUnfiltered()) {
			return true;
		}
		
		if(!filter.accepts(null, s.getName())) {
			return false;
		}
		
		// Source filter passed. Check the filter mode
		if(filterMode == FilterMode.all) {
			return true;
		}
		
		switch(filterMode) {
		  case modified: 
			  return anyProsetChanged(s);
			  
		  case difference: 
			  return hasConflictingAccess(s);
		  
		  case same:
			  return !hasConflictingAccess(s);
			  
		  case error: 
			  return hasErrors(s);
			  
		  case anyaccess:
			  return hasAnyAccess(s);
			  
		  case noaccess:
			  return hasNoAccess(s);
			  
		  case not_applicable:
			  return isUnassigned(s);

		  case create:
			  // Matches when any visible proset's access code contains the letter tied to the
			  // mode, for example "U" for edit.
			  return hasAccessCode(s,"C");

		  case edit:
			  return hasAccessCode(s,"U");
			  
		  case delete:
			  return hasAccessCode(s,"D");
			  
		  case viewall:
			  return hasAccessCode(s,"V");
			  
		  case modifyall:
			  return hasAccessCode(s,"M");
			  
		  default:
			return true;
		}
	}

	/**
	 * getOrCreatePermission returns null only when the object does not exist in a proset's
	 * connection. So this is true when any visible proset lacks the object.
	 */
	private boolean isUnassigned(SobjectSummary s) {
		for(Proset p: visibleProsets) {
			ObjectPermission per = getOrCreatePermission(p, s);
			if(per == null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * With a blank code, a cell matches only if its access code is also blank. Otherwise a cell
	 * matches by substring. Prosets that lack the object are skipped.
	 */
	private boolean hasAccessCode(SobjectSummary s, String code) {
		for(Proset p: visibleProsets) {
			ObjectPermission per = getOrCreatePermission(p, s);
			if(per == null) {
				continue;
			}
			String ac = per.getAccessCode();
			if(Dtils.isBlank(code)) {
				if(Dtils.isBlank(ac)) {
					return true;
				}
			} else if(ac.contains(code)) {
				return true;
			}
		}
		return false;
	}

	private boolean hasAnyAccess(SobjectSummary s) {
		for(Proset p: visibleProsets) {
			ObjectPermission per = getOrCreatePermission(p, s);
			if(per != null && Dtils.isNotBlank(per.getAccessCode())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The inverse of hasAnyAccess. Prosets that lack the object count as having no access, and
	 * with no visible prosets the result is true.
	 */
	private boolean hasNoAccess(SobjectSummary s) {
		for(Proset p: visibleProsets) {
			ObjectPermission per = getOrCreatePermission(p, s);
			if(per != null && Dtils.isNotBlank(per.getAccessCode())) {
				return false;
			}
		}
		return true;
	}

	private boolean anyProsetChanged(SobjectSummary s) {
		for(Proset p: visibleProsets) {
			if(isChanged(p, s)) {
				return true;
			}
		}
		return false;
	}
	
	private boolean hasErrors(SobjectSummary s) {
		for(Proset p: visibleProsets) {
			ObjectPermission per = getOrCreatePermission(p, s);
			if(per != null && per.isErrored()) {
				return true;
			}
		}
		return false;
	}
	
	public boolean hasConflictingAccess(int objectIndex) {
		SobjectSummary sObject = getSummary(objectIndex);
		return hasConflictingAccess(sObject);
	}

	/**
	 * Collects the distinct access codes of the prosets that have the object. Two or more distinct
	 * codes count as a conflict: for example, codes "R" and "" give a map of size 2, so the result
	 * is true. HashMap accepts a null key, so a null code counts as one more distinct value.
	 */
	public boolean hasConflictingAccess(SobjectSummary s) {
		Map<String, Boolean> access = new HashMap<>();
		
		for(Proset p: visibleProsets) {
			ObjectPermission per = getOrCreatePermission(p, s);
			if(per == null) {
				continue;
			}
			access.put(per.getAccessCode(), true);
		}
  		
		if(access.size() > 1) {
			return true;
		}
		return false;
	}

	public ObjectPermission getPermission(int p, int s) {
		return getOrCreatePermission(getProset(p) , getSummary(s));
	}
	
	/**
	 * A missing cell is created blank and stored, but only in permissions. Because it has no
	 * baseline, differs treats it as changed once it grants any access.
	 */
	public ObjectPermission getOrCreatePermission(Proset proset, SobjectSummary s) {
		if(!isAvailableIn(proset, s)) {
			return null;
		}
		
		String key = permissionKey(proset, s);
		
		ObjectPermission p = permissions.get(key);
		if(p == null) {
			p = new ObjectPermission();
			p.setConnection(proset.getConnection());
			p.setObject(s.getName());
			p.setPermsetId(proset.getPermsetId());
			
			permissions.put(key, p);
		}
		return p;
	}

	public ObjectPermission getInitialPermission(int p, int s) {
		return getInitialPermission(getProset(p), getSummary(s));
	}

	/**
	 * Resolves against the filtered list, not against all objects.
	 */
	private SobjectSummary getSummary(int s) {
		return visibleObjects.get(s);
	}
	
	public ObjectPermission getInitialPermission(Proset proset, SobjectSummary s) {
		String key = permissionKey(proset, s);
		return initialPermissions.get(key);
	}

	private String permissionKey(Proset proset, SobjectSummary s) {
	    return buildKey(proset.getConnectionId(), proset.getPermsetId(), s.getName());
	}
	
    private String buildKey(String connectionId, String permsetId, String objectName) {
		// Only the object name is lower-cased here. The ids are used exactly as given.
		return connectionId+"-"+permsetId+"-"+objectName.toLowerCase();
	}

	public void setAccess(int p, int s, ObjectAccessType atype, boolean flag) {
		// Cells whose object is missing from the proset's connection are ignored without error.
		if(!isAvailable(p, s)) {
			return;
		}
		
		ObjectPermission per = getPermission(p, s);
		applyAccess(per, atype, flag);
	}

	/**
	 * Keeps the flags consistent. Granting create, update or view all also sets read. Granting
	 * delete sets read and edit. Granting modify all sets every other flag except create. Revoking
	 * read clears all other flags. Revoking update clears delete and modify all. Revoking delete
	 * or view all clears modify all. After any change, errors are cleared.
	 */
	public void applyAccess(ObjectPermission per, ObjectAccessType atype, boolean flag) {
		
		switch(atype) {
		  case read:
			per.setRead(flag);
		    if(!flag) {
		    	per.setCreate(false);
		    	per.setEdit(false);
		    	per.setDelete(false);
		    	per.setViewAll(false);
		    	per.setModifyAll(false);
		    }
		    break;
		  case create:
			per.setCreate(flag);
			if(flag) {
				per.setRead(true);
			}
			break;
		  case update:
			per.setEdit(flag);
			if(flag) {
				per.setRead(true);
			}
			if(!flag) {
				per.setDelete(false);
				per.setModifyAll(false);
			}
			break;
		  case delete:
			per.setDelete(flag);
			if(flag) {
				per.setRead(true);
				per.setEdit(true);
			}
			if(!flag) {
				per.setModifyAll(false);
			}
			break;
		  case viewall:
			per.setViewAll(flag);
			if(flag) {
				per.setRead(true);
			}
			if(!flag) {
				per.setModifyAll(false);
			}
			break;
		  case modifyall:
			per.setModifyAll(flag);
			if(flag) {
				per.setRead(true);
				per.setEdit(true);
				per.setDelete(true);
				per.setViewAll(true);
			}
			break;
		  default:
			break;
		}
		per.clearErrors();
	}

	public boolean isChanged(int p, int s) {
		if(!isAvailable(p, s)) {
			return false;
		}
		
		ObjectPermission cur = getPermission(p, s);
		return differs(getInitialPermission(p, s), cur);
	}

	public boolean isChanged(Proset proset, SobjectSummary s) {
		if(!isAvailableIn(proset, s)) {
			return false;
		}
		
		ObjectPermission cur = getOrCreatePermission(proset, s);
		return differs(getInitialPermission(proset, s), cur);
	}

	/**
	 * With no baseline, the cell counts as changed only if it grants some access. Otherwise the
	 * six flags are compared one by one.
	 */
	private boolean differs(ObjectPermission o, ObjectPermission cur) {
		if(o == null) {
			return !cur.isNoAccess();
		}
		
		if(o.isCreate() != cur.isCreate()) {
			return true;
		}
		if(o.isRead() != cur.isRead()) {
			return true;
		}
		if(o.isEdit() != cur.isEdit()) {
			return true;
		}
		if(o.isDelete() != cur.isDelete()) {
			return true;
		}
		if(o.isViewAll() != cur.isViewAll()) {
			return true;
		}
		if(o.isModifyAll() != cur.isModifyAll()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the first of these that applies: an unavailability message, the cell's errors, the
	 * initial and current access when the cell has changed, or the current access alone.
	 */
	public String getDescription(int p, int s) {
		if(!isAvailable(p, s)) {
			return "Object is not available in connection ["+getProset(p).getConnection().getName()+"]";
		}

		ObjectPermission p1 = getPermission(p, s);
		if(p1 == null) {
			return "";
		}
		
		if(!p1.getErrors().isEmpty()) {
			return p1.getErrors().toString();
		}
		
		if(isChanged(p, s)) {
			ObjectPermission o = initialPermissions.get(buildKey(p1.getConnection().getId(), p1.getPermsetId(), p1.getObject()));
			return "Initial: "+describeAccess(o)+"\nCurrent: "+describeAccess(p1);
		}
		
		return describeAccess(p1);
	}

	/**
	 * Joins the granted flags in a fixed order. For example, read and edit give "Read, Edit", and
	 * no flags give an empty string.
	 */
	private String describeAccess(ObjectPermission p) {
		if(p == null) {
			return null;
		}
		return Dtils.listOf(p.isCreate()?"Create":"", 
		                    p.isRead()?"Read":"", 
		                    p.isEdit()?"Edit":"",
		                    p.isDelete()?"Delete":"", 
		                    p.isViewAll()?"View All":"", 
		                    p.isModifyAll()?"Modify All":"")	
		  .stream().filter(str -> Dtils.isNotBlank(str))
		  .collect(Collectors.joining(", "));
	}

	/**
	 * With no baseline, the lazily created entry is removed, so the next read creates a blank cell
	 * again. Otherwise a fresh clone is stored, so later edits cannot alter the baseline.
	 */
	public void resetPermission(Integer proset, Integer object) {
		if(!isAvailable(proset, object)) {
			return;
		}
		
		ObjectPermission oi = getInitialPermission(proset.intValue(), object.intValue());
		
		String key = permissionKey(getProset(proset), visibleObjects.get(object.intValue()));
		if(oi == null) {
			permissions.remove(key);
		} else {
			permissions.put(key, oi.deepClone());
		}
	}

	public boolean hasChanges() {
		for(String key: permissions.keySet()) {
			if(differs(initialPermissions.get(key), permissions.get(key))) {
				return true;
			}
		}
		return false;
	}
	
	public void clearErrors() {
		for(ObjectPermission p: permissions.values()) {
			p.clearErrors();
		}
	}

	public void acceptCurrent() {
		// Iterates over a copy of the key set. Errored cells keep their old baseline and therefore
		// still report as changed.
		for(String key: Dtils.listOf(permissions.keySet())) {
			ObjectPermission p1 = permissions.get(key);
			if(p1.isErrored()) {
				continue;
			}
			initialPermissions.remove(key);			
            initialPermissions.put(key, p1.deepClone());
		}
	}
	
	public List<SobjectSummary> getVisibleObjects() {
		return visibleObjects;
	}

	public String getObjectLabel(int proset, int object) {
		return getSummary(object).getUILabel();
	}

	public boolean isErrored(int proset, int object) {
		ObjectPermission p = getPermission(proset, object);
		if(p == null) {
			return false;
		}
		return p.isErrored();
	}

	public boolean hasAnyErrors() {
		// True as soon as any stored permission, visible or not, has a non-empty error list.
		return permissions.values().stream().filter(p -> !p.getErrors().isEmpty()).findFirst().isPresent();
	}

	public List<String> getErrors(int proset, int object) {
	   ObjectPermission p = getPermission(proset, object);
	   if(p == null) {
		   return new ArrayList<>();
	   }
 	   return p.getErrors();
	}

	public List<ObjectPermission> getChangedPermissions() {
		// Lazily created cells appear here only if they grant some access, because differs treats
		// a null baseline that way.
		return permissions.keySet().stream().filter(key -> differs(initialPermissions.get(key), permissions.get(key)))
				.map(key -> permissions.get(key))
				.collect(Collectors.toList());
	}

	public boolean isAvailable(int proset, int object) {
		return isAvailableIn(getProset(proset), getSummary(object));
	}
	
	// Checks whether the object exists in the proset's connection
	public boolean isAvailableIn(Proset p, SobjectSummary s) {
		// Availability comes from the object security data of the proset's own connection, checked
		// by object name.
		return p.getConnection().getCompareProSets().getObjectSecurity().containsObject(s.getName());
	}

	public String getSummaryText() {
		// For example, 10 visible out of 40 objects gives "Showing 10 of 40 Objects and " followed
		// by describeCount().
		String objCount = objects.size() == visibleObjects.size()?visibleObjects.size()+" Objects":
			               visibleObjects.size()+" of "+objects.size()+" Objects";
		return "Showing "+objCount+" and "+describeCount();
	}

	public SobjectSummary getVisibleObject(Integer index) {
		return visibleObjects.get(index);
	}

	// Copies the access of the given objects from one proset to all other visible prosets
	public void copyAccessToOthers(int prosetIndex, List<Integer> objectIndexes) {
		Proset source = getProset(prosetIndex);
		// The source is excluded by id, so only the other visible prosets receive the copy.
		copyAccess(objectIndexes, source,
				visibleProsets.stream().filter(other -> !other.getId().equals(source.getId())).collect(Collectors.toList()));
	}

	/**
	 * Indexes are visible-row indexes. Pairs where either proset lacks the object are skipped.
	 */
	public void copyAccess(List<Integer> objectIndexes, Proset source, List<Proset> targets) {
		for(Proset target: targets) {
			for(Integer index: objectIndexes) {
				ObjectPermission from = getOrCreatePermission(source, getVisibleObject(index));
				ObjectPermission to = getOrCreatePermission(target, getVisibleObject(index));
				if(from != null && to != null) {
					copyPermission(from, to);
				}
			}
		}
	}

	/**
	 * The order of these calls matters, because each call can change other flags through
	 * applyAccess. For example, copying read-only access onto a cell with full access runs: create
	 * false, read true, update false (which clears delete and modify all), then delete, view all
	 * and modify all false. The result is read only.
	 */
	private void copyPermission(ObjectPermission from, ObjectPermission to) {
		applyAccess(to, ObjectAccessType.create, from.isCreate());
		applyAccess(to, ObjectAccessType.read, from.isRead());
		applyAccess(to, ObjectAccessType.update, from.isEdit());
		applyAccess(to, ObjectAccessType.delete, from.isDelete());
		applyAccess(to, ObjectAccessType.viewall, from.isViewAll());
		applyAccess(to, ObjectAccessType.modifyall, from.isModifyAll());
	}
}
