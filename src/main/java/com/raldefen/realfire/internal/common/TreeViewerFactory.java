package com.raldefen.realfire.internal.common;

import com.raldefen.realfire.internal.common.widgets.PreservingTreeViewer;
import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;

/**
 * Builds a tree viewer under a filter box: the box's text becomes the pattern of the given filter.
 * The options give the box's placeholder and an optional filter that always applies.
 */
public class TreeViewerFactory<F extends PatternFilter> {

	private final FilteredTree filteredTree;

	public TreeViewerFactory(Composite parent, FilterOptions options, int style, F filter, boolean useNewLook) {
		filteredTree = new FilteredTree(parent, style, filter, useNewLook, true) {
			@Override
			protected TreeViewer doCreateTreeViewer(Composite composite, int treeStyle) {
				return new PreservingTreeViewer(composite, treeStyle);
			}
		};
		filteredTree.setLayoutData(Utils.fillGridData());
		filteredTree.setInitialText(options.getPlaceholder());
		TreeViewer viewer = filteredTree.getViewer();
		if (filter instanceof TreeFilter) {
			((TreeFilter) filter).setTree(viewer.getTree());
		}
		if (options.getFilter() != null) {
			viewer.addFilter(new ViewerFilter() {
				@Override
				public boolean select(Viewer v, Object parentElement, Object element) {
					return Boolean.TRUE.equals(options.getFilter().apply(element));
				}
			});
		}
	}

	public TreeViewer getViewer() {
		return filteredTree.getViewer();
	}
}
