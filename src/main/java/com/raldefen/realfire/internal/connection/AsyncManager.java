package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.query.TabRecord;
import com.raldefen.realfire.internal.usersmgmt.model.SetupEntity;
import com.raldefen.realfire.internal.usersmgmt.model.SetupEntityType;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Looks up setup entities and tabs of one connection by name, loading each kind once.
 */
public class AsyncManager {
	private SalesforceConnection connection;
	private Map<String, TabRecord> tabs;

	public AsyncManager(SalesforceConnection connection) {
		this.connection = connection;
	}

	/**
	 * Null when the org has no entity of that type and name.
	 */
	public SetupEntity findSetupEntity(SetupEntityType type, String name, IProgressMonitor monitor) {
		return connection.getCompareProSets().getSetupEntitySecurity().getByName(type, name, monitor);
	}

	/**
	 * Tab by name, ignoring case; null when the org has no such tab.
	 */
	public TabRecord findTab(String name) {
		Map<String, TabRecord> map = tabs;
		if (map == null) {
			map = Dtils.newMapIgnoreCase();
			for (TabRecord tab : connection.getMetadataQueries().getTabs(false, new NullProgressMonitor())) {
				map.put(tab.getName(), tab);
			}
			tabs = map;
		}
		return map.get(name);
	}

	public void reset() {
		tabs = null;
	}
}
