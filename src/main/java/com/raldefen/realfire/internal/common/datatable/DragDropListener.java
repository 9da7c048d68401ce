package com.raldefen.realfire.internal.common.datatable;

import java.util.List;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;

/**
 * Drags the selected rows of a table and hands rows dropped on it to the table's drop handler.
 */
class DragDropListener<T> extends DropTargetAdapter implements DragSourceListener {
	private final DataTableBuilder<T> config;
	private final DatatableViewer<T> owner;

	DragDropListener(DataTableBuilder<T> config, DatatableViewer<T> owner) {
		this.config = config;
		this.owner = owner;
	}

	@Override
	public void dragStart(DragSourceEvent event) {
		event.doit = owner.hasSelection();
	}

	@Override
	public void dragSetData(DragSourceEvent event) {
		event.data = owner.getSelectedItems();
	}

	@Override
	public void dragFinished(DragSourceEvent event) {
		// Moved rows may have left this table.
		if(event.detail == DND.DROP_MOVE)
			owner.refreshAll();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void drop(DropTargetEvent event) {
		if(event.data instanceof List)
			config.getDropHandler().accept((List<T>) event.data);
	}
}
