package com.raldefen.realfire.internal.common.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Scales the columns of a tree so its rows fit the visible width without scrolling sideways,
 * keeping the columns' proportions.
 */
public class FitRowsAction extends Action {
	private final TreeViewer viewer;

	public FitRowsAction(TreeViewer viewer) {
		super("Fit Rows to Width");
		this.viewer = viewer;
	}

	@Override
	public void run() {
		Tree tree = viewer.getTree();
		int total = 0;
		for(TreeColumn column : tree.getColumns())
			total += column.getWidth();
		
		int available = tree.getClientArea().width;
		if(total <= 0 || available <= 0)
			return;
		
		for(TreeColumn column : tree.getColumns())
			column.setWidth(Math.max(10, column.getWidth() * available / total));
	}
}
