package com.raldefen.realfire.internal.common.datatable;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.type.TypeUtils;

import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * Edits a column's cells as text; a null value shows as an empty text.
 */
class TextEditingSupport<T> extends EditingColumn<T> {

	TextEditingSupport(TreeViewer viewer, ColumnDefinition<T> column) {
		super(viewer, column, new TextCellEditor(viewer.getTree()));
	}

	@Override
	protected Object getValue(Object element) {
		return Dtils.emptyIfNull(TypeUtils.toString(super.getValue(element)));
	}
}
