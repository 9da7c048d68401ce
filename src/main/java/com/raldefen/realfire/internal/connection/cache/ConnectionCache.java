package com.raldefen.realfire.internal.connection.cache;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Names of a connection's users, profiles, roles, record types and groups by id, loaded once in
 * the background on first use and dropped on disconnect.
 */
public class ConnectionCache {
	private static final List<String> sobjects = Dtils.listOf("User", "Profile", "UserRole", "RecordType", "Group");

	private SalesforceConnection connection;
	private Map<String, String> names = new ConcurrentHashMap<>();
	private AtomicBoolean loading = new AtomicBoolean();

	public ConnectionCache(SalesforceConnection connection) {
		this.connection = connection;
	}

	/**
	 * Null while the names are not loaded yet or when the id is not one of them. Only a connected
	 * connection starts the load.
	 */
	public String getName(String id) {
		if (id == null)
			return null;
		if (connection.isConnected() && loading.compareAndSet(false, true)) {
			connection.runInBackground("Loading record names", true, monitor -> load());
		}
		return names.get(id.length() == 18 ? id.substring(0, 15) : id);
	}

	private void load() {
		for (String sobject : sobjects) {
			Dtils.runQuietly(() -> {
				List<SfdcRecord> records = connection.queryAllRows("select Id, Name from " + sobject + " limit 50000",
						new NullProgressMonitor()).getRecords();
				records.forEach(rec -> {
					if (rec.getId() != null && rec.getString("Name") != null)
						names.put(rec.getId().substring(0, 15), rec.getString("Name"));
				});
			});
		}
	}

	public void reset() {
		names.clear();
		loading.set(false);
	}
}
