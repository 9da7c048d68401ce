/*
 * Merges field-security results gathered per Salesforce connection into combined, label-sorted
 * lists for display. Each connection's FieldSecurityInfo is registered through add. getFields and
 * getPermissions read those stored results, while getSobjects asks each registered connection for
 * its objects again. Field and object entries are de-duplicated by name, so one entry survives per
 * name across connections.
 */
package com.raldefen.realfire.internal.compareprosets.fields.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.realfire.internal.compareprosets.objects.model.SecuritySobject;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

public class GlobalFieldSecurityInfo {
	/**
	 * Keyed by connection, so adding a second result for the same connection replaces the first.
	 */
	private Map<SalesforceConnection, FieldSecurityInfo> connsMap = new HashMap<SalesforceConnection, FieldSecurityInfo>();

	private List<Proset> prosets;

	/**
	 * Synchronized on this instance, so concurrent add calls do not interleave their puts into the
	 * HashMap.
	 */
	public synchronized void add(SalesforceConnection conn, FieldSecurityInfo info) {
		connsMap.put(conn, info);
	}

	/**
	 * A later connection's field overwrites an earlier one with the same full name, and HashMap
	 * iteration order decides which is later; the merged values are then sorted by UI label
	 * ignoring case.
	 */
	public List<SecurityField> getFields() {
		Map<String, SecurityField> map = new StringMap<SecurityField>();
		for (SalesforceConnection connection : connsMap.keySet()) {
			FieldSecurityInfo info = connsMap.get(connection);
			for (SecurityField sf : info.getFields()) {
				map.put(sf.getFullName(), sf);
			}
		}
		return map.values().stream()
				.sorted((o1, o2) -> Dtils
						.compareStringsIgnoreCase(o1.getUILabel(), o2.getUILabel()))
				.collect(Collectors.toList());
	}

	/**
	 * Unlike getFields, the first object seen for a name is kept and later duplicates are skipped;
	 * which one is first depends on HashMap iteration order.
	 */
	public List<SecuritySobject> getSobjects(IProgressMonitor monitor) {
		Map<String, SecuritySobject> map = new StringMap<SecuritySobject>();
		for (SalesforceConnection connection : connsMap.keySet()) {
			List<SecuritySobject> info = connection.getCompareProSets().getFieldSecurity()
					.getSobjects(monitor);
			for (SecuritySobject sf : info) {
				if (map.containsKey(sf.getName()))
					continue;

				map.put(sf.getName(), sf);
			}
		}
		return map.values().stream().sorted((o1, o2) -> Dtils
				.compareStringsIgnoreCase(o1.getUILabel(), o2.getUILabel()))

				.collect(Collectors.toList());
	}

	public List<Proset> getProsets() {
		return prosets;
	}

	public GlobalFieldSecurityInfo setProsets(List<Proset> prosets) {
		this.prosets = prosets;
		return this;
	}

	/**
	 * Concatenates without de-duplication, so every connection's permissions appear, including
	 * entries for the same field.
	 */
	public List<FieldPermission> getPermissions() {
		List<FieldPermission> list = new ArrayList<FieldPermission>();
		for (SalesforceConnection connection : connsMap.keySet()) {
			FieldSecurityInfo info = connsMap.get(connection);
			list.addAll(info.getPermissions());
		}
		return list;
	}
}
