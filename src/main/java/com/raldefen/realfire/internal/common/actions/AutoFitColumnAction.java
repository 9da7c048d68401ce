package com.raldefen.realfire.internal.common.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Sizes every column of a tree to fit its header and its shown values.
 */
public class AutoFitColumnAction extends Action {
	private final TreeViewer viewer;

	public AutoFitColumnAction(TreeViewer viewer) {
		super("Auto-fit Columns");
		this.viewer = viewer;
	}

	@Override
	public void run() {
		for(TreeColumn column : viewer.getTree().getColumns())
			column.pack();
	}
}
