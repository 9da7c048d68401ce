/*
 * Keeps one PermissionsAccessInfo per Salesforce connection and answers questions across all of
 * them. Callers register each connection's info through add and give the compared
 * profiles/permsets through setProsets. The readers then walk the per-connection map.
 * getPermissionFieldsMap merges field definitions, getAssignments concatenates assignments, and
 * isFieldApplicable checks one proset against its own connection's info. setProsets must run
 * before getPermissionFieldsMap, because that method iterates the prosets list directly.
 */
package com.raldefen.realfire.internal.compareprosets.permissions.model;

import com.raldefen.common.core.utils.StringMap;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlobalPermissionsAccessInfo {
	/**
	 * One entry per connection. Adding the same connection again replaces its earlier info.
	 * Iteration order is HashMap order, so it is not fixed.
	 */
	private Map<SalesforceConnection, PermissionsAccessInfo> infoByConnMap = 
			new HashMap<SalesforceConnection, PermissionsAccessInfo>();
	private List<Proset> prosets;
	
	public GlobalPermissionsAccessInfo() {
	}


	/**
	 * Synchronized, so concurrent add calls are serialized on this object. The reading methods
	 * take no lock.
	 */
	public synchronized void add(SalesforceConnection conn, PermissionsAccessInfo info) {
		infoByConnMap.put(conn, info);
	}
	
	/**
	 * Takes profile fields only if some proset is a profile, and permset fields only if some
	 * proset is a permset. For example, two profiles and no permsets yield just the profile fields
	 * of every connection. When two connections define the same field name, the one iterated later
	 * wins.
	 */
	public Map<String, SobjectField> getPermissionFieldsMap() {
		Map<String, SobjectField> fieldsMap = new StringMap<>();
		
		boolean profileExists = false;
		boolean permsetExists = false;
		for(Proset proset: prosets) {
			if(proset.isProfile()) profileExists = true;
			if(proset.isPermset()) permsetExists = true;
		}
		
		for(SalesforceConnection conn: infoByConnMap.keySet()) {
			PermissionsAccessInfo info = infoByConnMap.get(conn);
			if(profileExists) {
				for(String field: info.getProfilesPermissionFieldsMap().keySet()) {
					fieldsMap.put(field, info.getProfilesPermissionFieldsMap().get(field));
				}
			}
			if(permsetExists) {
				for(String field: info.getPermsetPermissionFieldsMap().keySet()) {
					fieldsMap.put(field, info.getPermsetPermissionFieldsMap().get(field));
				}
			}
		}
		
		return fieldsMap;
	}
	
	/**
	 * Concatenates every connection's assignments into one new list, in map iteration order.
	 */
	public List<PermissionsAssignment> getAssignments() {
		List<PermissionsAssignment> list = new ArrayList<>();
		for(SalesforceConnection conn: infoByConnMap.keySet()) {
			PermissionsAccessInfo info = infoByConnMap.get(conn);
			list.addAll(info.getAssignments());;
		}
		return list;
	}

	/**
	 * The proset's connection must have been added; otherwise info is null and the lookup fails.
	 * Fields are matched by name in the profile map or the permset map, depending on the proset
	 * type.
	 */
	public boolean isFieldApplicable(Proset proset, SobjectField field) {
		PermissionsAccessInfo info = infoByConnMap.get(proset.getConnection());
		boolean applicable = proset.getType().isProfile() ? 
				info.getProfilesPermissionFieldsMap().containsKey(field.getName()) :
				info.getPermsetPermissionFieldsMap().containsKey(field.getName());
		return applicable;
	}


	public void setProsets(List<Proset> prosets) {
		this.prosets = prosets;
	}


	public List<Proset> getProsets() {
		return prosets;
	}
}
