/*
 * Adapts the result view's list of sort keys to NatTable's sort model. Queries read column indexes
 * and directions from getSortKeys() on SoqlResultView, while sort and clear requests are passed
 * back to that view, which owns the sort state.
 */
package com.raldefen.realfire.internal.view.soqlresult;

import com.raldefen.realfire.internal.common.grid.SortModel;
import com.raldefen.realfire.internal.common.grid.SortState;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;

public class ResultSortModel implements SortModel {

	private final SoqlResultView table;

	public ResultSortModel(SoqlResultView table) {
		this.table = table;
	}

	@Override
	public List<Integer> getSortedColumnIndexes() {
		return table.getSortKeys().stream().map(SortState::getColumnIndex).collect(Collectors.toList());
	}

	@Override
	public boolean isColumnIndexSorted(int columnIndex) {
		return findSortState(columnIndex).isPresent();
	}

	private Optional<SortState> findSortState(int columnIndex) {
		return table.getSortKeys().stream().filter(u -> u.getColumnIndex() == columnIndex).findAny();
	}

	@Override
	public SortDirectionEnum getSortDirection(int columnIndex) {
		// Unsorted columns report NONE through a throwaway SortState rather than an empty result.
		return findSortState(columnIndex).orElse(new SortState().setDirection(SortDirectionEnum.NONE)).getDirection();
	}

	@Override
	public int getSortOrder(int columnIndex) {
		// Every column reports order 1, however many columns are sorted.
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
		// A request to sort with NONE becomes ascending, so this path never removes sorting; that
		// is left to clear().
		if (sortDirection == SortDirectionEnum.NONE) {
			sortDirection = SortDirectionEnum.ASC;
		}
		table.sortColumn(columnIndex, sortDirection, accumulate);
	}

	@Override
	public void clear() {
		table.resetState();

	}

}
