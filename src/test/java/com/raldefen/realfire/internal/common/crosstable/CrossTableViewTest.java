/*
 * Three tests of CrossTableView, each built straight from a CrossTableSource in a new shell. The
 * first supplies an inline cell provider and drives the view through setData, applyFilter and
 * applySortKey, reading items back by position. The other two size and lay out the shell so that
 * the NatTable inside the view has real positions, then read header cells or right-click a body
 * cell through GridMenus. Position 0 holds the headers in both directions, so body cells start at
 * column and row position 1.
 */
package com.raldefen.realfire.internal.common.crosstable;

import static org.junit.jupiter.api.Assertions.*;

import com.raldefen.realfire.internal.common.grid.GridMenus;
import com.raldefen.realfire.internal.comparedata.CompareField;
import com.raldefen.realfire.internal.comparedata.CompareRecord;
import com.raldefen.realfire.internal.comparedata.RecordSide;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/** A cross table shows new rows and columns, narrows them by filter text and sorts by a column's cells. */
class CrossTableViewTest {
	@Test
	void setDataFilterAndSort() {
		CrossTableSource<String, String> source = new CrossTableSource<>();
		source.setSortable(true);
		source.setProvider(new CrossTableCellProvider<>() {
			// The Size column returns the row's length and every other column returns the row
			// string, so sorting by Size orders the rows by length.
			public Object getCellValue(String row, String column) { return column.equals("Size") ? row.length() : row; }
			public void setCellValue(String row, String column, Object value) { }
			public List<String> getRowStyles(String row, String column) { return List.of(); }
			public String getCellDisplay(String row, String column) { return String.valueOf(getCellValue(row, column)); }
		});
		Shell shell = new Shell();
		try {
			CrossTableView<String, String> view = new CrossTableView<>(shell, source);
			// Rows keep the order they were given until a sort is applied, so ccc is still first.
			view.setData(new ArrayList<>(List.of("ccc", "a", "Bb")), List.of("Name", "Size"));
			assertEquals("ccc", view.getRowItem(0));
			assertEquals("Size", view.getColumnItem(1));

			// The filter text B keeps only Bb; a position past the filtered rows returns null
			// instead of failing.
			view.applyFilter("B");
			assertEquals("Bb", view.getRowItem(0));
			assertNull(view.getRowItem(1));

			view.applyFilter(null);
			// With the filter cleared all three rows come back; their sizes are 1, 2 and 3, so
			// they sort as a, Bb, ccc.
			view.applySortKey("Size");
			assertEquals(List.of("a", "Bb", "ccc"), List.of(view.getRowItem(0), view.getRowItem(1), view.getRowItem(2)));
		} finally {
			shell.dispose();
		}
	}

	/** The headers show the row and column items' labels, as Compare Data's grid has them. */
	@Test
	void headersShowTheItemsLabels() {
		CrossTableSource<CompareRecord, CompareField> source = new CrossTableSource<>();
		source.setRows(List.of(new CompareRecord(null, "Acme", RecordSide.source)));
		source.setColumns(List.of(new CompareField(null, "Name", RecordSide.source)));
		Shell shell = new Shell();
		try {
			shell.setLayout(new FillLayout());
			shell.setSize(600, 300);
			CrossTableView<CompareRecord, CompareField> view = new CrossTableView<>(shell, source);
			// Laying out the 600 by 300 shell gives the grid a size, so that its positions map to
			// painted cells.
			shell.layout(true, true);
			NatTable grid = (NatTable) view.getChildren()[0];
			// Position (1, 0) is the column header cell and (0, 1) the row header cell; each shows
			// its item's label.
			assertEquals("Name", grid.getDataValueByPosition(1, 0));
			assertEquals("Acme", grid.getDataValueByPosition(0, 1));
		} finally {
			shell.dispose();
		}
	}

	/** A right click on a cell shows the source's own menu items, as Compare Data's Copy to Target. */
	@Test
	void aCellsMenuHasTheSourcesItems() throws Exception {
		CrossTableSource<String, String> source = new CrossTableSource<>();
		source.setRows(List.of("Acme"));
		source.setColumns(List.of("Name"));
		source.setMenuPopulator(request -> request.getMenu().addItem("Copy to Target", () -> { }));
		Shell shell = new Shell();
		try {
			shell.setLayout(new FillLayout());
			shell.setSize(600, 300);
			NatTable grid = (NatTable) new CrossTableView<>(shell, source).getChildren()[0];
			shell.layout(true, true);
			// Clicks 5 pixels inside the first body cell, at column and row position 1, just past
			// the headers.
			List<String> items = GridMenus.rightClick(grid, grid.getStartXOfColumnPosition(1) + 5, grid.getStartYOfRowPosition(1) + 5);
			assertTrue(items.contains("Copy to Target"), items.toString());
		} finally {
			shell.dispose();
		}
	}
}
