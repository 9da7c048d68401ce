/*
 * Gathers object security info fetched from several connections and presents it as one data set.
 * add keeps one ObjectSecurityInfo per connection. getObjects merges their object summaries into
 * one list with no repeated names, and getPermissions joins all their permissions. The prosets
 * list is only held for callers; no other method here reads it.
 */
package com.raldefen.realfire.internal.compareprosets.objects.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/*
 * Stores security info in multiple connections in map and provides consolidated data
 */
public class GlobalObjectSecurityInfo {

	private Map<SalesforceConnection, ObjectSecurityInfo> connsMap = new HashMap<>();
	private List<Proset> prosets;

	/**
	 * A second call for the same connection replaces the info stored earlier.
	 */
	public synchronized void add(SalesforceConnection conn, ObjectSecurityInfo info) {
		connsMap.put(conn, info);
	}


	public List<SobjectSummary> getObjects() {
		Map<String, SobjectSummary> objectsMap = new StringMap<>();
		for(SalesforceConnection conn : connsMap.keySet()) {
			List<SobjectSummary> objects2 = connsMap.get(conn).getObjects();
			for(SobjectSummary object : objects2) {
				// When several connections report an object with the same name, the summary kept
				// is the one from the connection met first in the map's iteration order.
				if(! objectsMap.containsKey(object.getName())) {
					objectsMap.put(object.getName(), object);
				}
			}
		}
		return objectsMap.values().stream()
				.sorted((o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getUILabel(), o2.getUILabel()))
				.collect(Collectors.toList());
	}

	public GlobalObjectSecurityInfo setProsets(List<Proset> prosets) {
		this.prosets = prosets;
		return this;
	}

	public List<Proset> getProsets() {
		return prosets;
	}

	/**
	 * Nothing is merged here: permissions from every connection are appended in the map's key
	 * order, so matching entries from different connections all stay.
	 */
	public List<ObjectPermission> getPermissions() {
		List<ObjectPermission> perms = new ArrayList<>();
		for(SalesforceConnection conn : connsMap.keySet()) {
			perms.addAll(connsMap.get(conn).getPermissions());
		}
		return perms;
	}
	
}
