/*
 * Converts the NatTable selection layer's selection into lists of row and column indexes, and
 * turns such lists back into selected cells. Indexes, unlike positions, do not change when rows or
 * columns move, so a captured selection can be reapplied after the grid's layout has changed.
 */
package com.raldefen.realfire.internal.common.grid;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatagridSelectionUtils {
	private static final Logger LOG = LoggerFactory.getLogger("com.raldefen.realfire.internal.common.datagrid.DatagridUtils");

	
	public static DatagridSelection captureSelection(SelectionLayer selectionLayer) {
		List<Integer> rows = new ArrayList<>();
		List<Integer> cols = new ArrayList<>();
		// A null layer yields an empty selection instead of an error.
		if (selectionLayer == null)
			return new DatagridSelection(rows, cols);
		
		selectionLayer.getSelectedRowPositions().forEach(range -> {
			// Each range is half-open, so a range with start 3 and end 6 adds the indexes of
			// positions 3, 4 and 5.
			for (int row = range.start; row < range.end; row++) {
				int rowIndex = selectionLayer.getRowIndexByPosition(row);
				rows.add(rowIndex);
			}
		});

		int[] selectedColPositions = selectionLayer.getSelectedColumnPositions();
		for (int i = 0; i < selectedColPositions.length; i++) {
			int colIndex = selectionLayer.getColumnIndexByPosition(selectedColPositions[i]);
			cols.add(colIndex);
		}

		return new DatagridSelection(rows, cols);
	}
	
	public static void restoreSelection(SelectionLayer selectionLayer, DatagridSelection selection) {
		try {
			for (Integer rowIndex : selection.getSelectedRows()) {
				int rowPosition = selectionLayer.getRowPositionByIndex(rowIndex);
				// A negative position means the index has no current position in the layer, so
				// that row is skipped.
				if (rowPosition < 0)
					continue;
				// If there is no column list, the row is marked by selecting its cell at column
				// position 0.
				if (selection.getSelectedColumns() == null)
					selectionLayer.setSelectedCell(0, rowPosition);

				if (selection.getSelectedColumns() != null) {
					for (Integer colIndex : selection.getSelectedColumns()) {
						int colPosition = selectionLayer.getColumnPositionByIndex(colIndex);
						if (colPosition >= 0)
							selectionLayer.setSelectedCell(colPosition, rowPosition);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
