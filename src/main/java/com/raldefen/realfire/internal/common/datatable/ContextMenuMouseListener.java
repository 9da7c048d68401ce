package com.raldefen.realfire.internal.common.datatable;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;

/**
 * Remembers where the mouse was pressed, so the context menu knows the cell under it.
 */
class ContextMenuMouseListener extends MouseAdapter {
	private final Point point;

	ContextMenuMouseListener(DatatableViewer<?> owner, Point point) {
		this.point = point;
	}

	@Override
	public void mouseDown(MouseEvent e) {
		point.x = e.x;
		point.y = e.y;
	}
}
