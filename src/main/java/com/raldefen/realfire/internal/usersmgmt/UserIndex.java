/*
 * Builds in-memory lookups once, at construction, over profile sets, roles, org users and the rows
 * of an import CSV, so later matching is a map read instead of a scan. Ids, usernames and role or
 * profile-set names go into single-value maps, where a repeated key keeps the last item put. Names
 * and emails, which several users or rows can share, go into MultiValueMaps under lowercased keys.
 * The list lookups return null rather than an empty list, so callers must check for null.
 */
package com.raldefen.realfire.internal.usersmgmt;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.editor.csv.CsvData;
import com.raldefen.realfire.internal.editor.csv.CsvRow;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.ui.MultiValueMap;
import com.raldefen.realfire.internal.usersmgmt.model.UserRoleRecord;

import java.util.List;
import java.util.Map;

public class UserIndex {
	/**
	 * These maps come from Dtils.newMapIgnoreCase and take keys as given, while the MultiValueMaps
	 * below are keyed by lowercased text on both put and get.
	 */
	private Map<String, Proset> prosetsByName = Dtils.newMapIgnoreCase();
	private Map<String, Proset> prosetsById = Dtils.newMapIgnoreCase();
	
	private Map<String, UserRoleRecord> roleByDeveloperName = Dtils.newMapIgnoreCase();
	private Map<String, UserRoleRecord> roleByName = Dtils.newMapIgnoreCase();
	private Map<String, UserRoleRecord> roleById = Dtils.newMapIgnoreCase();
	
	private Map<String, CsvRow> queryRowsByUsername = Dtils.newMapIgnoreCase();
	private MultiValueMap<String, CsvRow> queryRowsByName = new MultiValueMap<>();
	private MultiValueMap<String, CsvRow> queryRowsByEmail = new MultiValueMap<>();
	
	private Map<String, UserRecord> usersByUsername = Dtils.newMapIgnoreCase();
	private Map<String, UserRecord> usersById = Dtils.newMapIgnoreCase();
	private MultiValueMap<String, UserRecord> usersByName = new MultiValueMap<>();
	private MultiValueMap<String, UserRecord> usersByEmail = new MultiValueMap<>();

	public UserIndex(List<Proset> prosets, List<UserRoleRecord> allRoles, List<UserRecord> allUsers, CsvData csvData) {
		for (UserRoleRecord role : allRoles) {
			roleByName.put(role.getName(), role);
			roleById.put(role.getId(), role);
			roleByDeveloperName.put(role.getDeveloperName(), role);
		}
		
		for (Proset proset : prosets) {
			prosetsById.put(proset.getId(), proset);
			prosetsByName.put(proset.getName(), proset);
		}

		for (UserRecord r : allUsers) {
			// multiple users can have same name so store them in list
			usersByEmail.put(r.getEmail().toLowerCase(), r);
			usersByName.put(r.getName().toLowerCase(), r);
			usersByUsername.put(r.getUsername(), r);
			usersById.put(r.getId(), r);
		}

		for (CsvRow r : csvData.getRows()) {
			// A row with a blank email, name part or username is left out of that one lookup only;
			// it can still be found through the others.
			String v = csvData.getValue(r, "email");
			if(Dtils.isNotBlank(v))
				queryRowsByEmail.put(v.toLowerCase(), r);
			
			String fn = csvData.getValue(r, "firstname");
			String ln = csvData.getValue(r, "lastname");
			if(Dtils.isNotBlank(fn) && Dtils.isNotBlank(ln))
				queryRowsByName.put(fn.toLowerCase()+" "+ln.toLowerCase(), r);

			String un = csvData.getValue(r, "username");
			if(Dtils.isNotBlank(un))
				queryRowsByUsername.put(un, r);
		}
	}

	public Proset prosetById(String id) {
		return prosetsById.get(id);
	}
	
	public Proset prosetByName(String name) {
		return prosetsByName.get(name);
	}
	
	public UserRoleRecord roleById(String id) {
		return roleById.get(id);
	}

	public UserRoleRecord roleByDeveloperName(String name) {
		return roleByDeveloperName.get(name);
	}

	public UserRoleRecord roleByName(String name) {
		return roleByName.get(name);
	}
	

	public UserRecord userById(String id) {
		return this.usersById.get(id);
	}

	public List<UserRecord> usersByName(String name) {
		// The name must not be null, and no match gives null, not an empty list.
		List<UserRecord> l = this.usersByName.get2(name.toLowerCase());
		if(l == null || l.isEmpty()) return null;
		return l;
	}

	public List<UserRecord> usersByEmail(String email) {
		List<UserRecord> l = this.usersByEmail.get2(email.toLowerCase());
		if(l == null || l.isEmpty()) return null;
		return l;
	}

	public UserRecord userByUsername(String username) {
		return usersByUsername.get(username);
	}
	
	public CsvRow queryRowByUsername(String username) {
		return this.queryRowsByUsername.get(username);
	}
	
	public List<CsvRow> queryRowsByName(String name) {
		List<CsvRow> l = this.queryRowsByName.get2(name.toLowerCase());
		if(l == null || l.isEmpty()) return null;
		return l;
	}

	public List<CsvRow> queryRowsByEmail(String email) {
		List<CsvRow> l = Dtils.initList(this.queryRowsByEmail.get2(email.toLowerCase()));
		if(l == null || l.isEmpty()) return null;
		return l;
	}

}
