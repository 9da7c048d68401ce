/*
 * Root tree node for one SalesforceConnection. Expanding it connects first if needed and creates
 * three group nodes in a fixed order: favorites, objects and metadata. It also keeps those groups
 * in fields so lookups can reach them directly, and clearing the details drops the fields again.
 * getExplorerEntity finds already loaded nodes for an sobject or a metadata file name.
 * loadExplorerEntity first walks down the metadata tree, loading each level on the way, and then
 * does the same lookup.
 */
package com.raldefen.realfire.internal.view.explorer.model;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectBase;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

/**
 * Root node of one connection: its favorites, objects and metadata.
 */
public class ExplorerConnection extends ExplorerBase {

	/**
	 * These group fields are set by loadDetails and reset to null by clearDetails; null means the
	 * node has not been loaded since the last clear.
	 */
	private ExplorerFavorites favorites;
	private ExplorerObjects objects;
	private ExplorerMetadata metadata;

	public ExplorerConnection(SalesforceConnection connection) {
		super(null, connection);
	}

	@Override
	public String getName() {
		return connection.getName();
	}

	@Override
	protected String getImageId() {
		return connection.isConnected() ? "icons2/dataSource.png" : "icons2/dataSourceOffline.png";
	}

	@Override
	protected StyledString getLabelInternal() {
		StyledString s = new StyledString(getName());
		if (!connection.isConnected()) {
			s.append(" (disconnected)", StyledString.DECORATIONS_STYLER);
		}
		return s;
	}

	@Override
	public Object getSource() {
		return connection;
	}

	@Override
	protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {
		// Expanding a disconnected connection node triggers the connect here, with the expansion's
		// monitor reporting its progress.
		if (!connection.isConnected()) {
			connection.connect(monitor);
		}
		favorites = new ExplorerFavorites(this);
		objects = new ExplorerObjects(this);
		metadata = new ExplorerMetadata(this);
		List<ExplorerBase> list = new ArrayList<>();
		list.add(favorites);
		list.add(objects);
		list.add(metadata);
		return list;
	}

	@Override
	protected void sortList(List<ExplorerBase> list) {
		// favorites, objects, metadata stay in that order
	}

	@Override
	public void clearDetails(IProgressMonitor monitor) {
		// The base state is cleared first and then the shortcut fields, so the getters return null
		// until loadDetails runs again.
		super.clearDetails(monitor);
		favorites = null;
		objects = null;
		metadata = null;
	}

	public ExplorerFavorites getFavorites() {
		return favorites;
	}

	public ExplorerObjects getObjects() {
		return objects;
	}

	public ExplorerMetadata getMetadata() {
		return metadata;
	}

	public void reinitObjects(IProgressMonitor monitor) {
		// Objects are refreshed whenever the group exists, but favorites only once they are
		// already loaded, so a favorites group that was never expanded is not loaded just for
		// this.
		if (objects != null) {
			objects.refreshDetails(monitor);
		}
		if (favorites != null && favorites.isLoaded()) {
			favorites.refreshDetails(monitor);
		}
	}

	/**
	 * The loaded node for an sobject (its object node, favorites first skipped) or for a metadata
	 * file or folder name such as "classes/Foo.cls" or "documents/Shared". Null when not loaded.
	 */
	public ExplorerBase getExplorerEntity(Object key) {
		if (key == null) {
			return null;
		}
		if (key instanceof SobjectBase) {
			String name = ((SobjectBase) key).getName();
			// Only loaded object nodes are searched, and names are compared ignoring case. The
			// cast holds because ExplorerObjects creates only ExplorerObject children. Favorites
			// are not consulted.
			if (objects == null || objects.getChildren() == null) {
				return null;
			}
			return objects.getChildren().stream()
				.filter(o -> ((ExplorerObject) o).getSobjectName().equalsIgnoreCase(name))
				.findFirst().orElse(null);
		}
		if (key instanceof String && metadata != null) {
			String fileName = (String) key;
			// Every loaded descendant of the metadata group is checked for a file name equal to
			// the key, ignoring case; a node that is not loaded yet is not found.
			return metadata.getChildrenDeep().stream()
				.filter(m -> m instanceof ExplorerMetadataBase && fileName.equalsIgnoreCase(((ExplorerMetadataBase) m).getFileName()))
				.findFirst().orElse(null);
		}
		return null;
	}

	/**
	 * The node of a metadata file or folder name, loading the nodes along its path first.
	 */
	public ExplorerBase loadExplorerEntity(String fileName, IProgressMonitor monitor) {
		fetchDetails(monitor);
		// Appending "/" makes the prefix test match whole path segments. For example,
		// "documents/Shared/a.txt" becomes "documents/shared/a.txt/", which starts with
		// "documents/" and then with "documents/shared/". A sibling folder "documents/sh" does not
		// match, because "documents/sh/" is not a prefix.
		String path = fileName.toLowerCase() + "/";
		ExplorerBase node = metadata;
		// Each pass loads the current node and moves to its first child whose path is a prefix of
		// the target. The walk ends at a leaf, or at null when no child matches, and in that case
		// the final lookup returns null.
		while (node != null && node.hasChildren()) {
			node.fetchDetails(monitor);
			node = Utils.nonNullList(node.getChildren()).stream()
				.filter(c -> c instanceof ExplorerMetadataBase && path.startsWith(((ExplorerMetadataBase) c).getFileName().toLowerCase() + "/"))
				.findFirst().orElse(null);
		}
		return getExplorerEntity(fileName);
	}
}
