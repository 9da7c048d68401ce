package com.raldefen.realfire.internal.editor.csveditor2;

import com.raldefen.realfire.internal.common.table.SortState;

import java.util.List;

import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;

/**
 * Keeps the sort state of a CSV grid and orders its rows.
 */
public interface CsvSortHandler {

	List<SortState> getSortStates();

	/**
	 * Without accumulate, the column replaces the columns sorted so far.
	 */
	void sort(int columnIndex, SortDirectionEnum direction, boolean accumulate);

	void clearSort();
}
