/*
 * Declares what a result grid offers its callers: selecting rows and columns by index, by viewport
 * or from typed text, freezing leading columns, hiding and re-showing rows and columns, reading
 * and setting the selection, copying it to the clipboard and saving the grid's state as
 * properties.
 */
package com.raldefen.realfire.internal.ui;

import com.raldefen.realfire.internal.common.grid.DatagridSelection;

import java.util.List;
import java.util.Properties;

import org.eclipse.nebula.widgets.nattable.layer.cell.ILayerCell;

/**
 * A result grid that holds resources until disposed. Rows and columns are addressed by index
 * unless a name says position.
 */
public interface Datagrid {

	void dispose();

	void selectRowAt(int row);

	void selectRows(List<Integer> rows);

	void selectRowsFromText(String rowsText);

	void freezeColumns(int noOfColumnsToFreeze);

	DatagridSelection getSelection();

	void setSelection(DatagridSelection selection);

	List<ILayerCell> getSelectedCells();

	void clearSelections();

	void selectColumnInViewport(int column);

	void selectRowInViewport(int row);

	void hideRow(int index);

	void hideColumns(List<Integer> columnPositions);

	void showAllRows2();

	void showAllColumns2();

	Properties saveState();

	void copySelectionToClipboard();

	boolean focusGrid();

	int getColumnIndexAt(int column);

	int getRowIndexAt(int row);

	int getColumnWidth(int column);
}
