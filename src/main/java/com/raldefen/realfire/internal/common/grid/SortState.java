/*
 * Holds a column index and a sort direction. The no-argument constructor leaves the index at 0 and
 * the direction null. The index has no setter, while setDirection returns this so calls can be
 * chained.
 */
package com.raldefen.realfire.internal.common.grid;

import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;

public class SortState {
    private int columnIndex;
    private SortDirectionEnum direction;
    
    public SortState() {
    }

    public SortState(int columnIndex, SortDirectionEnum direction) {
        this.columnIndex = columnIndex;
        this.direction = direction;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public SortDirectionEnum getDirection() {
        return direction;
    }

    public SortState setDirection(SortDirectionEnum direction) {
        this.direction = direction;
        return this;
    }
}
