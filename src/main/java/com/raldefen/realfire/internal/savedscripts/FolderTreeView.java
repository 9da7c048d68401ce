/*
 * Shows the manager's folder tree in a searchable tree panel and tells a listener which folder the
 * user picked. The tree is built from the saved scripts on creation and rebuilt on each
 * Scripts_Updated event. The context menu adds folders under the selected node, or under the root
 * when nothing is selected.
 */
package com.raldefen.realfire.internal.savedscripts;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.tree.TreeOptions;
import com.raldefen.realfire.internal.common.tree.TreePanel;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Composite;

public class FolderTreeView extends SubscribedPanel {

	private SavedScriptManager manager = SavedScriptManager.instance;

	private TreePanel<FolderNode> tree;

	private Consumer<String> folderListener;

	public FolderTreeView(Composite parent, Consumer<String> folderListener) {
		super(parent);
		this.folderListener = folderListener;
		buildTree();
		subs.subscribe(EventType.Scripts_Updated, e -> onScriptsUpdated());
	}

	private void onScriptsUpdated() {
		refreshTree();
	}

	private void buildTree() {
		TreeOptions<FolderNode> options = new TreeOptions<>();
		options.setPlaceholder("Search folders");
		options.setMenuAction((MenuBuilder m) -> addMenu(m));
		options.setSelectionAction((List<FolderNode> items) -> {
			if (folderListener != null && !items.isEmpty()) {
				String name = items.get(0).getName();
				String path = items.get(0).getPath();
				// The root "All" has an empty path, so it is passed on by its name; any other node
				// passes its path, which is null for the "<blank>" folder.
				String folder = Dtils.equalsIgnoreCase(name, "all") && "".equals(path) ? name : path;
				folderListener.accept(folder);
			}
		});

		options.setCustomViewer(true);
		tree = new TreePanel<FolderNode>(this, options);

		tree.getTree().setDragDetect(true);
		tree.getTree().addDragDetectListener(e -> System.out.println("Tree Drag Event: " + e.data));

		refreshTree();
	}

	private void refreshTree() {
		tree.clearItems();
		// buildFolderTree empties and refills the same root object, so the old items are cleared
		// first and that root is set again as the single top item.
		tree.setItems(Dtils.listOf(manager.buildFolderTree()));
		tree.expandLevels(10);
	}

	private void addMenu(MenuBuilder m) {
		m.addItem("Add Folder", () -> promptNewFolder());
	}

	private void promptNewFolder() {
		String input = Utils.promptInput("Folder Name", "Enter folder name");
		if (Dtils.isBlank(input))
			return;
		FolderNode folder = tree.getFirstSelected();
		if (folder == null)
			folder = manager.getFolderTree();
		// The new folder lives only in the in-memory tree, and the next rebuild from the scripts'
		// folders drops it unless a script has been moved into it.
		folder.addPath(input);
		tree.refreshItem(folder);
	}

	public String getSelectedFolder() {
		var selected = tree.getFirstSelected();
		// Unlike the selection listener, this returns "" for the root rather than "All".
		return selected == null ? null : selected.getPath();
	}
}
