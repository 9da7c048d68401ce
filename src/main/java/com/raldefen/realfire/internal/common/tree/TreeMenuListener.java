package com.raldefen.realfire.internal.common.tree;

import java.util.Arrays;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Keeps the last mouse-down location in point and, on a right click outside the selection,
 * selects the row under the mouse so the menu acts on it.
 */
class TreeMenuListener extends MouseAdapter {

	final TreePanel<?> owner;
	final Point point;

	TreeMenuListener(TreePanel<?> owner, Point point) {
		this.owner = owner;
		this.point = point;
	}

	@Override
	public void mouseDown(MouseEvent e) {
		point.x = e.x;
		point.y = e.y;
		if (e.button != 3) {
			return;
		}
		TreeItem item = owner.getTree().getItem(point);
		if (item != null && !Arrays.asList(owner.getTree().getSelection()).contains(item)) {
			owner.getTree().setSelection(item);
		}
	}
}
