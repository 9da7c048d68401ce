/*
 * Collects tab security data for each Salesforce connection and merges it into one view. Callers
 * register one TabSecurityInfo per connection through add, which is synchronized so concurrent
 * callers can register results. getEntities merges tab records by name across all connections and
 * sorts them by label, and getAssignments concatenates every connection's assignments. The proset
 * list is kept alongside for callers and plays no part in either merge.
 */
package com.raldefen.realfire.internal.compareprosets.tabs.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.TabRecord;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class GlobalTabSecurityInfo {

	private List<Proset> prosets;
	/**
	 * Keyed by connection, so adding a second info for the same connection replaces the first.
	 */
	private Map<SalesforceConnection, TabSecurityInfo> infoByConnMap = new HashMap<>();

	public synchronized void add(SalesforceConnection conn, TabSecurityInfo info) {
		this.infoByConnMap.put(conn, info);
	}

	public List<TabRecord> getEntities() {
		StringMap<TabRecord> map = new StringMap<>();
		for (SalesforceConnection connection : infoByConnMap.keySet()) {
			for (TabRecord entity : infoByConnMap.get(connection).getEntities()) {
				// The first record seen for a tab name wins and later duplicates are skipped;
				// which connection counts as first follows HashMap iteration order.
				if (!map.containsKey(entity.getName()))
					map.put(entity.getName(), entity);
			}
		}
		// Sorting by label ignores case, so "contacts" sorts after "Accounts".
		return map.values().stream().sorted((o1, o2) -> {
			return Dtils.compareStringsIgnoreCase(o1.getLabel(), o2.getLabel());
		}).collect(Collectors.toList());
	}

	public GlobalTabSecurityInfo setProsets(List<Proset> prosets) {
		this.prosets = prosets;
		return this;
	}

	public List<Proset> getProsets() {
		return prosets;
	}

	public List<TabAssignment> getAssignments() {
		List<TabAssignment> list = new ArrayList<>();
		for (SalesforceConnection connection : infoByConnMap.keySet()) {
			list.addAll(this.infoByConnMap.get(connection).getAssignments());
		}
		return list;
	}

	/**
	 * Returns the same entry as getTabAccessInfo, or null when nothing was added for that
	 * connection.
	 */
	public TabSecurityInfo getSetupEntityAccessInfo(SalesforceConnection conn) {
		return this.infoByConnMap.get(conn);
	}

	public Map<SalesforceConnection, TabSecurityInfo> getInfoByConnMap() {
		return infoByConnMap;
	}

	public TabSecurityInfo getTabAccessInfo(SalesforceConnection conn) {
		return this.infoByConnMap.get(conn);
	}
}
