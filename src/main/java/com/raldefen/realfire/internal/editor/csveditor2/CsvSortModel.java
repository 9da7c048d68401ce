/*
 * Adapts a CsvSortHandler to the grid's SortModel interface. Every query reads the handler's
 * current sort states, and sort and clear requests go straight through to it. No sort state is
 * kept here, so each answer reflects the handler at the moment of the call.
 */
package com.raldefen.realfire.internal.editor.csveditor2;

import com.raldefen.realfire.internal.common.grid.SortModel;
import com.raldefen.realfire.internal.common.table.SortState;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;

public class CsvSortModel implements SortModel {

	private final CsvSortHandler sortHandler;

	public CsvSortModel(CsvSortHandler sortHandler) {
		this.sortHandler = sortHandler;
	}

	@Override
	public List<Integer> getSortedColumnIndexes() {
		// Columns come back in the order in which the handler lists its sort states.
		return sortHandler.getSortStates().stream().map(entry -> entry.getColumnIndex())
				.collect(Collectors.toList());
	}

	@Override
	public boolean isColumnIndexSorted(int columnIndex) {
		return findSortEntry(columnIndex).isPresent();
	}

	private Optional<SortState> findSortEntry(int columnIndex) {
		return sortHandler.getSortStates().stream()
				.filter(entry -> entry.getColumnIndex() == columnIndex).findAny();
	}

	@Override
	public SortDirectionEnum getSortDirection(int columnIndex) {
		// An unsorted column yields NONE from a throwaway default state instead of null.
		return findSortEntry(columnIndex).orElse(new SortState().setSortDirection(SortDirectionEnum.NONE))
				.getSortDirection();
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
	public void sort(int columnIndex, SortDirectionEnum sortDirection,
			boolean accumulate) {

		// A NONE request becomes an ascending sort, so NONE never reaches the handler; removing
		// sorts goes through clear() instead.
		if (sortDirection == SortDirectionEnum.NONE) {
			sortDirection = SortDirectionEnum.ASC;
		}
		
		sortHandler.sort(columnIndex, sortDirection, accumulate);
	}

	@Override
	public void clear() {
		sortHandler.clearSort();
	}

}
