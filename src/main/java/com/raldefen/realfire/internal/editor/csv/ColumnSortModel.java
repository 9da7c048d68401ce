/*
 * Exposes the sort state kept by CsvTable through the grid's SortModel interface and holds no sort
 * data of its own. Each query reads table.getSortStates() afresh, so answers follow the table's
 * current sort, and sort and clear pass requests straight back to the table.
 */
package com.raldefen.realfire.internal.editor.csv;

import com.raldefen.realfire.internal.common.grid.SortModel;
import com.raldefen.realfire.internal.common.grid.SortState;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;

public class ColumnSortModel implements SortModel {
	private final CsvTable table;

	public ColumnSortModel(CsvTable table) {
		this.table = table;
	}

	@Override
	public List<Integer> getSortedColumnIndexes() {

		return table.getSortStates().stream().map(c -> c.getColumnIndex()).collect(Collectors.toList());

	}

	@Override
	public boolean isColumnIndexSorted(int columnIndex) {
		return findSortEntry(columnIndex).isPresent();
	}

	private Optional<SortState> findSortEntry(int columnIndex) {
		return table.getSortStates().stream().filter(e -> e.getColumnIndex() == columnIndex).findAny();
	}

	@Override
	public SortDirectionEnum getSortDirection(int columnIndex) {
		// A column with no sort entry gets a throwaway SortState set to NONE, so unsorted columns
		// report NONE rather than null.
		return findSortEntry(columnIndex).orElse(new SortState().setDirection(SortDirectionEnum.NONE)).getDirection();
	}

	@Override
	public int getSortOrder(int columnIndex) {
		return 1;
	}

	@Override
	public List<Comparator> getComparatorsForColumnIndex(int columnIndex) {
		return null;
	}

	@Override
	public Comparator<?> getColumnComparator(int columnIndex) {
		return null;
	}

	@Override
	public void sort(int columnIndex, SortDirectionEnum sortDirection, boolean accumulate) {
		// A request for NONE becomes ASC, so sort never asks the table to unsort a column; clear
		// is the way to drop sorting.
		if (sortDirection == SortDirectionEnum.NONE)
			sortDirection = SortDirectionEnum.ASC;
		table.sort(columnIndex, sortDirection, accumulate);
	}

	@Override
	public void clear() {
		table.clearSort();
	}

}
