/*
 * Responds to a click on a column's header item. When the table options allow sorting, it builds a
 * SortCriteria from the item's text and the table's current direction and passes it to the
 * configured sort action or to a ColumnSortConsumer. It then flips the shared direction and runs
 * any after-sort callback.
 */
package com.raldefen.realfire.internal.common.datatable;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Item;

class ColumnSortListener extends CheckedSelectionAdapter {
	
	final SortableColumn table;
	private final Item item;

	ColumnSortListener(SortableColumn table, Item item) {
		this.table = table;
		this.item = item;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		if (!table.tableOptions.isSortable()) {
			return;
		}
		int dir = table.direction;

		Consumer sortAction = Dtils.firstNotNull(new Consumer[] {
					table.tableOptions.getSortAction(),
					new ColumnSortConsumer(table.tableOptions)
		});

		// A direction of 1 sorts ascending, and any other value, such as -1, sorts descending.
		SortCriteria sorts = new SortCriteria<>()//
				.setColumn(item.getText())
				.setAscending(dir == 1);

		if (table.itemsSupplier != null) {
			sorts.setItems((List) table.itemsSupplier.get());
		}
		sortAction.accept(sorts);

		// flip the direction for the next click
		table.setDirection(table, dir == 1 ? -1 : 1);

		if (table.afterSortAction != null) {
			table.afterSortAction.run();
		}
	}
}
