/*
 * The sort state lives in the view's list. This class reads that list for every query and empties
 * it on clear. Sorting itself is handed to view.sortByColumn, which sorts the records in the query
 * state, so no comparators are supplied. The connection argument is not stored.
 */
package com.raldefen.realfire.internal.view.grid;

import com.raldefen.realfire.internal.common.grid.SortModel;
import com.raldefen.realfire.internal.common.grid.SortState;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;

/**
 * Sorts the records by a field column of the record grid; the sort state lives in the view. In
 * form mode there is no record grid, the columns are records and nothing is sorted.
 */
public class RecordSorter implements SortModel {

	private final SoqlResultsView view;
	private final SoqlQueryState state;
	private final RecordGridProvider gridView;

	public RecordSorter(SoqlResultsView view, SalesforceConnection connection, SoqlQueryState state,
			RecordGridProvider gridView) {
		this.view = view;
		this.state = state;
		this.gridView = gridView;
	}

	private Optional<SortState> findSortState(int columnIndex) {
		// Returns the first entry for the column, if there is one.
		return view.getSortStates().stream().filter(s -> s.getColumnIndex() == columnIndex).findAny();
	}

	@Override
	public List<Integer> getSortedColumnIndexes() {
		return view.getSortStates().stream().map(SortState::getColumnIndex).collect(Collectors.toList());
	}

	@Override
	public boolean isColumnIndexSorted(int columnIndex) {
		return findSortState(columnIndex).isPresent();
	}

	@Override
	public SortDirectionEnum getSortDirection(int columnIndex) {
		// A column without an entry reports NONE.
		return findSortState(columnIndex).map(SortState::getDirection).orElse(SortDirectionEnum.NONE);
	}

	@Override
	public int getSortOrder(int columnIndex) {
		// Position in the sorted-column list, or -1 when the column is not sorted.
		return getSortedColumnIndexes().indexOf(columnIndex);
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
		// gridView is null in form mode, because setQueryState builds the sorter while the grid
		// layers are null. Count queries are never sorted either. accumulate is passed on, and
		// sortByColumn replaces the list with the one new entry.
		if (gridView == null || state.isCountQuery()) {
			return;
		}
		view.sortByColumn(columnIndex, sortDirection, accumulate);
	}

	@Override
	public void clear() {
		// The state list is emptied before resetView is called.
		view.getSortStates().clear();
		view.resetView();
	}
}
