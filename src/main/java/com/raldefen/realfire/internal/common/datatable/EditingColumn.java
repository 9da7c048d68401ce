package com.raldefen.realfire.internal.common.datatable;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * Editing of one column's cells: reads through the column's editor value getter and writes
 * through its value setter, then updates the row.
 */
public class EditingColumn<T> extends EditingSupport {
	protected final CellEditor cellEditor;
	private final ColumnDefinition<T> column;

	public EditingColumn(TreeViewer viewer, ColumnDefinition<T> column, CellEditor cellEditor) {
		super(viewer);
		this.column = column;
		this.cellEditor = cellEditor;
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		return cellEditor;
	}

	@Override
	protected boolean canEdit(Object element) {
		return column.isEditable();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Object getValue(Object element) {
		return column.getEditorValueGetter().apply((T) element);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void setValue(Object element, Object value) {
		column.getEditorValueSetter().accept((T) element, value);
		getViewer().update(element, null);
	}
}
