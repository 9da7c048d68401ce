package com.raldefen.realfire.internal.common.datatable;

import com.raldefen.common.core.type.TypeUtils;

import java.util.Comparator;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Sorts the items of a sort request in place by the column with the requested label. Blank values
 * sort first; numbers, dates and booleans by value, anything else by text ignoring case.
 */
class ColumnSortConsumer<T> implements Consumer<SortCriteria<T>> {
	private final DataTableBuilder<T> tableOptions;

	ColumnSortConsumer(DataTableBuilder<T> tableOptions) {
		this.tableOptions = tableOptions;
	}

	@Override
	public void accept(SortCriteria<T> criteria) {
		if(criteria.getItems() == null)
			return;
		
		ColumnDefinition<T> col = tableOptions.getColumns().stream()
				.filter(c -> c.getUILabel().equals(criteria.getColumn()))
				.findFirst().orElse(null);
		
		if(col == null)
			return;
		
		Function<T, Object> value = col.getSortValueProvider() != null ? col.getSortValueProvider() : col.getValueGetter();
		Comparator<T> comparator = (a, b) -> compare(value.apply(a), value.apply(b));
		criteria.getItems().sort(criteria.isAscending() ? comparator : comparator.reversed());
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private int compare(Object v1, Object v2) {
		if(v1 == null || v2 == null)
			return v1 == null ? (v2 == null ? 0 : -1) : 1;
		
		if(v1 instanceof Comparable && v1.getClass() == v2.getClass() && !(v1 instanceof String))
			return ((Comparable) v1).compareTo(v2);
		
		return TypeUtils.toString(v1).compareToIgnoreCase(TypeUtils.toString(v2));
	}
}
