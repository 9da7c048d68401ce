/*
 * Shows records as a lazily expanding tree: ids typed or pasted into the search box are extracted
 * and passed to browse, which builds a new root node bound to the connection and the viewer and
 * makes it the viewer's input. The content provider asks each node for its children; a node whose
 * details are not yet loaded starts a background job to fetch them and shows its loader entries
 * meanwhile. Each search replaces the whole tree.
 */
package com.raldefen.realfire.internal.parentchildbrowser;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.clonehierarchy.model.CloneHierarchyBase;
import com.raldefen.realfire.internal.clonehierarchy.model.CloneHierarchyRoot;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.focus.UiHelper;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.List;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * Tree of records by object with their parent and child records, loaded level by level as nodes
 * open. The ids to start from are given or pasted into the toolbar's field.
 */
public class ParentChildBrowser extends SubscribedPanel {

	private SalesforceConnection connection;
	private TreeViewer viewer;
	private Toolbar toolbar;

	public ParentChildBrowser(Composite parent, SalesforceConnection connection, List<String> ids) {
		super(parent);
		this.connection = connection;
		toolbar = new Toolbar(this);
		toolbar.addSearchBox(null, text -> browse(UiHelper.extractIds(text)));
		toolbar.build();

		viewer = new TreeViewer(this, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		viewer.getTree().setLayoutData(Utils.fillGridData());
		viewer.setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				// The input is itself a node, so the top-level rows are the root's children.
				return getChildren(input);
			}

			@Override
			public Object[] getChildren(Object element) {
				// The casts assume every element the viewer passes in is a CloneHierarchyBase, the
				// root included.
				CloneHierarchyBase node = (CloneHierarchyBase) element;
				if (node.isDetailsAvailable()) {
					Object[] children = node.getChildrenArray();
					// A loaded node with no children array gives an empty row list instead of
					// null.
					return children == null ? new Object[0] : children;
				}
				// Shows a placeholder until the node's records are loaded; the node then refreshes itself.
				Utils.createJob("Loading " + node.getLabel(), monitor -> node.fetchDetails(monitor));
				return node.getLoaderArray();
			}

			@Override
			public Object getParent(Object element) {
				return ((CloneHierarchyBase) element).getParent();
			}

			@Override
			public boolean hasChildren(Object element) {
				return ((CloneHierarchyBase) element).hasChildren();
			}
		});
		viewer.setLabelProvider(new DelegatingStyledCellLabelProvider(new NodeLabels()));

		// Without a non-blank id list the tree stays empty until the user searches.
		if (Dtils.isNotBlank(ids)) {
			browse(ids);
		}
	}

	private void browse(List<String> ids) {
		if (ids.isEmpty()) {
			toolbar.setStatus("No record Ids found");
			return;
		}
		// For example three ids on a connection named Dev read "3 Ids - Dev".
		toolbar.setStatus(ids.size() + " Ids - " + connection.getName());
		CloneHierarchyRoot root = new CloneHierarchyRoot(ids);
		// The root gets the connection to query and the viewer to refresh before it becomes the
		// input, since setInput can already ask it for children.
		root.setConn(connection).setViewer(viewer);
		viewer.setInput(root);
	}

	private static class NodeLabels extends LabelProvider implements IStyledLabelProvider {
		@Override
		public StyledString getStyledText(Object element) {
			return ((CloneHierarchyBase) element).getLabel();
		}

		@Override
		public Image getImage(Object element) {
			return ((CloneHierarchyBase) element).getImage();
		}
	}
}
