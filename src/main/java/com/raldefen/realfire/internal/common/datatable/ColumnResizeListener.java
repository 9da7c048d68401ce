package com.raldefen.realfire.internal.common.datatable;

import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;

/**
 * Saves the column layout when a column is resized or moved.
 */
class ColumnResizeListener implements ControlListener {
	private final DatatableViewer<?> owner;

	ColumnResizeListener(DatatableViewer<?> owner) {
		this.owner = owner;
	}

	@Override
	public void controlResized(ControlEvent e) {
		owner.saveColumnWidths();
	}

	@Override
	public void controlMoved(ControlEvent e) {
		owner.saveColumnWidths();
	}
}
