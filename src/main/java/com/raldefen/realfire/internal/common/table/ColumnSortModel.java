/*
 * Answers the grid's sort queries from the sort states held in the table model, and sends sort
 * requests back to that model. Which columns are sorted, and in which direction, comes only from
 * model.getSortStates(). The grid's sort indicators therefore follow whatever the model records
 * after sortByColumn.
 */
package com.raldefen.realfire.internal.common.table;

import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableModel;
import com.raldefen.realfire.internal.common.grid.SortModel;
import com.raldefen.realfire.internal.common.grid.SortState;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;

public class ColumnSortModel<T> implements SortModel {
    private final DataTableBuilder<T> spec;
    private DatatableModel<T> model;

    public ColumnSortModel(DataTableBuilder<T> spec, DatatableModel<T> model) {
        this.spec = spec;
        this.model = model;
    }

    @Override
    public List<Integer> getSortedColumnIndexes() {
        // Keeps the order of the model's sort states.
        return model.getSortStates().stream()
                .map(SortState::getColumnIndex)
                .collect(Collectors.toList());
    }

    @Override
    public boolean isColumnIndexSorted(int columnIndex) {
        return findSortEntry(columnIndex).isPresent();
    }

    private Optional<SortState> findSortEntry(int columnIndex) {
        // If one column appears in more than one sort state, findAny returns any one of them.
        return model.getSortStates().stream()
                .filter(s -> s.getColumnIndex() == columnIndex)
                .findAny();
    }

    @Override
    public SortDirectionEnum getSortDirection(int columnIndex) {
        // A column with no sort state reports NONE, read from a new SortState built here.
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
    public void sort(int columnPosition, SortDirectionEnum direction, boolean accumulate) {
        // An unsorted request falls back to ascending order
        if (direction == SortDirectionEnum.NONE) direction = SortDirectionEnum.ASC;
        // The grid's column position is handed to the model as the column, and the accumulate flag
        // is passed through unchanged.
        model.sortByColumn(columnPosition, direction, accumulate);
    }

    @Override
    public void clear() {

    }
}
