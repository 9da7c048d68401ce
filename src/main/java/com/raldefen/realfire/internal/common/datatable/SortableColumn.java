package com.raldefen.realfire.internal.common.datatable;

import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Makes a viewer column sortable by clicking its header. The direction is 1 for ascending and -1
 * for descending, and flips on each click. Without a reset callback the viewer itself is sorted by
 * the comparator, or by the label text.
 */
public class SortableColumn<T> {
	DataTableBuilder<T> tableOptions = new DataTableBuilder<>();
	int direction;
	Supplier<List<T>> itemsSupplier;
	Runnable afterSortAction = this::sortViewer;
	private final ColumnViewer viewer;
	private final ColumnLabelProvider labelProvider;
	private final Item column;
	private final Comparator<T> comparator;

	public SortableColumn(ColumnViewer viewer, ColumnLabelProvider labelProvider, Item column, int direction, Comparator<T> comparator) {
		this.viewer = viewer;
		this.labelProvider = labelProvider;
		this.column = column;
		this.direction = direction == 0 ? 1 : direction;
		this.comparator = comparator;
		
		ColumnSortListener listener = new ColumnSortListener(this, column);
		if(column instanceof TreeColumn)
			((TreeColumn) column).addSelectionListener(listener);
		else
			((TableColumn) column).addSelectionListener(listener);
	}

	public SortableColumn<T> setItemsSupplier(Supplier<List<T>> itemsSupplier) {
		this.itemsSupplier = itemsSupplier;
		return this;
	}

	public SortableColumn<T> setConfig(DataTableBuilder<T> config) {
		this.tableOptions = config;
		return this;
	}

	public SortableColumn<T> setResetCallback(Runnable resetCallback) {
		this.afterSortAction = resetCallback;
		return this;
	}

	/**
	 * Stores the direction for the next click and marks the column as the sorted one, showing the
	 * direction just applied.
	 */
	void setDirection(SortableColumn<T> table, int direction) {
		table.direction = direction;
		int shown = direction == 1 ? SWT.DOWN : SWT.UP;
		
		if(column instanceof TreeColumn) {
			((TreeColumn) column).getParent().setSortColumn((TreeColumn) column);
			((TreeColumn) column).getParent().setSortDirection(shown);
		} else {
			((TableColumn) column).getParent().setSortColumn((TableColumn) column);
			((TableColumn) column).getParent().setSortDirection(shown);
		}
	}

	@SuppressWarnings("unchecked")
	private void sortViewer() {
		// The direction already points at the next click, so the applied one is its opposite.
		int applied = -direction;
		
		viewer.setComparator(new ViewerComparator() {
			@Override
			public int compare(Viewer v, Object e1, Object e2) {
				int cmp = comparator != null
						? comparator.compare((T) e1, (T) e2)
						: String.valueOf(labelProvider.getText(e1)).compareToIgnoreCase(String.valueOf(labelProvider.getText(e2)));
				return applied * cmp;
			}
		});
	}
}
