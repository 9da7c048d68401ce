/*
 * Builds bare NatTable layer stacks (data, row reorder, selection) without any widget; each cell
 * holds its column and row as text. One test moves a row, selects in the view and checks that
 * captureSelection reports the underlying data indexes, then restores a selection into a new grid.
 * The other test checks the null case.
 */
package com.raldefen.realfire.internal.common.grid;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.eclipse.nebula.widgets.nattable.data.IDataProvider;
import org.eclipse.nebula.widgets.nattable.layer.DataLayer;
import org.eclipse.nebula.widgets.nattable.reorder.RowReorderLayer;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;
import org.junit.jupiter.api.Test;

/** A grid keeps its selection across a refresh: positions are captured as indexes and selected again. */
class DatagridSelectionUtilsTest {

	private static SelectionLayer grid(int cols, int rows) {
		IDataProvider data = new IDataProvider() {
			public Object getDataValue(int c, int r) { return c + ":" + r; }
			public void setDataValue(int c, int r, Object v) { }
			public int getColumnCount() { return cols; }
			public int getRowCount() { return rows; }
		};
		// The reorder layer sits between the data and selection layers, so a view position can
		// differ from its data index.
		return new SelectionLayer(new RowReorderLayer(new DataLayer(data)));
	}

	@Test
	void capturesIndexesAndRestoresThemInAFreshGrid() {
		SelectionLayer layer = grid(3, 10);
		// rows 2 to 4 of the view show rows 4 to 6 of the data once row 7 moves to the top
		((RowReorderLayer) layer.getUnderlyingLayerByPosition(0, 0)).reorderRowPosition(7, 0);
		// Selects a region one column wide and three rows high, starting at column 1, row 3.
		layer.selectRegion(1, 3, 1, 3);

		DatagridSelection selection = DatagridSelectionUtils.captureSelection(layer);
		// The captured rows are data indexes, not the view positions that were selected.
		assertEquals(List.of(2, 3, 4), selection.getSelectedRows());
		assertEquals(List.of(1), selection.getSelectedColumns());

		SelectionLayer fresh = grid(3, 10);
		// In a grid with no reordering each index equals its position, so row 5, column 2 becomes
		// the one selected cell.
		DatagridSelectionUtils.restoreSelection(fresh, new DatagridSelection(List.of(5), List.of(2)));
		assertEquals(1, fresh.getSelectedCellPositions().length);
		assertEquals(true, fresh.isCellPositionSelected(2, 5));
	}

	@Test
	void noLayerGivesAnEmptySelection() {
		// A null layer gives empty lists, not null.
		DatagridSelection selection = DatagridSelectionUtils.captureSelection(null);
		assertEquals(List.of(), selection.getSelectedRows());
		assertEquals(List.of(), selection.getSelectedColumns());
	}
}
