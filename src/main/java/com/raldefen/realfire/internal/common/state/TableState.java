package com.raldefen.realfire.internal.common.state;

import com.raldefen.realfire.internal.common.grid.DatagridSelection;
import com.raldefen.realfire.internal.common.grid.DatagridView;

import java.util.ArrayList;

/**
 * Where the user is in a table: its selected rows and columns. The widget's state reads the grid
 * live; a copy keeps what was selected when it was taken.
 */
public class TableState {
	private final DatagridView grid;
	private final DatagridSelection selection;

	public TableState(DatagridView grid) {
		this(grid, null);
	}

	private TableState(DatagridView grid, DatagridSelection selection) {
		this.grid = grid;
		this.selection = selection;
	}

	private DatagridSelection getSelection() {
		return selection != null ? selection : grid.getSelection();
	}

	public TableState copy() {
		DatagridSelection current = getSelection();
		return new TableState(grid, new DatagridSelection(new ArrayList<>(current.getSelectedRows()),
				new ArrayList<>(current.getSelectedColumns())));
	}

	/**
	 * Selects again what the given state holds. An empty selection clears the grid's.
	 */
	public void apply(TableState state) {
		DatagridSelection target = state.getSelection();
		grid.clearSelections();
		if (!target.getSelectedRows().isEmpty())
			grid.setSelection(target);
	}
}
