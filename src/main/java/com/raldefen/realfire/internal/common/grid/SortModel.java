package com.raldefen.realfire.internal.common.grid;

import org.eclipse.nebula.widgets.nattable.sort.ISortModel;

/**
 * Sort state of a datagrid's columns, shown and changed through the sortable column header.
 */
public interface SortModel extends ISortModel {
}
