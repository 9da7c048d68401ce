/*
 * A singleton that maps connection ids to ExplorerConnection nodes in a concurrent map, creating a
 * node the first time a connection is resolved. getRoots follows the connection service's list,
 * while listConnections returns whatever is registered. The find methods map a connection, an
 * sobject, a file name or a workspace-relative metadata path back to its node. Of these lookups,
 * only findByFileName creates a missing connection node, as getRoots also does.
 */
package com.raldefen.realfire.internal.view.explorer;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectBase;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerBase;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Keeps one explorer node per connection, by connection id, and finds the node of a
 * connection, object or metadata file.
 */
public class ExplorerConnectionResolver {

	public static final ExplorerConnectionResolver INSTANCE = new ExplorerConnectionResolver();

	private final Map<String, ExplorerConnection> connections = new ConcurrentHashMap<>();

	private ExplorerConnectionResolver() {
	}

	public ExplorerConnection resolve(Object connection) {
		// An argument of any other type throws ClassCastException.
		SalesforceConnection c = (SalesforceConnection) connection;
		// computeIfAbsent on a ConcurrentHashMap is atomic, so concurrent callers for one id share
		// one node.
		return connections.computeIfAbsent(c.getId(), id -> new ExplorerConnection(c));
	}

	public void register(SalesforceConnection connection) {
		resolve(connection);
	}

	public void unregister(SalesforceConnection connection) {
		// A later resolve of the same connection builds a new node.
		connections.remove(connection.getId());
	}

	public void reset() {
		connections.clear();
	}

	/**
	 * The nodes of all connections, in the connection service's order.
	 */
	public List<ExplorerConnection> getRoots() {
		return ConnectionService.INSTANCE.getConnections().stream().map(this::resolve).collect(Collectors.toList());
	}

	public List<ExplorerConnection> listConnections() {
		// A snapshot in the map's order, which need not match the connection service's order.
		return new ArrayList<>(connections.values());
	}

	public ExplorerConnection findConnection(SalesforceConnection connection) {
		// Never creates a node: an unregistered connection gives null.
		return connection == null ? null : connections.get(connection.getId());
	}

	/**
	 * The node of a connection, of an explorer node itself, or of a loaded sobject.
	 */
	public ExplorerBase findEntity(Object data) {
		if (data instanceof ExplorerBase) {
			return (ExplorerBase) data;
		}
		if (data instanceof SalesforceConnection) {
			return findConnection((SalesforceConnection) data);
		}
		if (data instanceof SobjectBase) {
			// An sobject's node is looked up under its connection's node, and is null if that
			// connection has none.
			ExplorerConnection ec = findConnection(((SobjectBase) data).getConnection());
			return ec == null ? null : ec.getExplorerEntity(data);
		}
		return null;
	}

	public ExplorerBase findByFileName(SalesforceConnection connection, String fileName) {
		// Resolving first registers the connection if needed; the load reports no progress.
		return resolve(connection).loadExplorerEntity(fileName, new NullProgressMonitor());
	}

	/**
	 * The loaded metadata node of a workspace-relative path, e.g.
	 * "MyOrg/metadata/classes/Foo.cls".
	 */
	public ExplorerBase findEntityById(String relPath) {
		if (Dtils.isBlank(relPath)) {
			return null;
		}
		// Both sides are normalized so their separators match before the prefix test.
		String path = Dtils.normalizeFilePath(relPath);
		for (ExplorerConnection ec : connections.values()) {
			// Each connection's metadata dir is made workspace-relative and given a trailing
			// slash, e.g. "MyOrg/metadata/", so "MyOrg/metadata2/x" does not match it.
			String root = Dtils.relativize(Utils.getWorkspacePath(), Dtils.normalizeFilePath(ec.getConnection().getExplorer().getMetadataDir())) + "/";
			if (path.startsWith(root)) {
				// The rest of the path, e.g. "classes/Foo.cls", is looked up among that
				// connection's nodes; a miss moves on to the next connection.
				ExplorerBase entity = ec.getExplorerEntity(path.substring(root.length()));
				if (entity != null) {
					return entity;
				}
			}
		}
		return null;
	}
}
