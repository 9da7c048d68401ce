/*
 * Answers a checkbox viewer's check queries from the owning table's config, which it casts to
 * DataTableBuilder. No row is ever shown grayed.
 */
package com.raldefen.realfire.internal.common.datatable;

import org.eclipse.jface.viewers.ICheckStateProvider;

/**
 * Checks the rows for which the table's check state function answers true.
 */
class CheckStateProvider implements ICheckStateProvider {
	private final DatatableViewer<?> owner;

	CheckStateProvider(DatatableViewer<?> owner) {
		this.owner = owner;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public boolean isChecked(Object element) {
		Boolean checked = (Boolean) ((DataTableBuilder) owner.config).getCheckStateFunction().apply(element);
		// A null answer from the function counts as unchecked.
		return checked != null && checked;
	}

	@Override
	public boolean isGrayed(Object element) {
		return false;
	}
}
