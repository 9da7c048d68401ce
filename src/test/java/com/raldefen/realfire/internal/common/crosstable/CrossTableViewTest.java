package com.raldefen.realfire.internal.common.crosstable;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/** A cross table shows new rows and columns, narrows them by filter text and sorts by a column's cells. */
class CrossTableViewTest {
	@Test
	void setDataFilterAndSort() {
		CrossTableSource<String, String> source = new CrossTableSource<>();
		source.setSortable(true);
		source.setProvider(new CrossTableCellProvider<>() {
			public Object getCellValue(String row, String column) { return column.equals("Size") ? row.length() : row; }
			public void setCellValue(String row, String column, Object value) { }
			public List<String> getRowStyles(String row, String column) { return List.of(); }
			public String getCellDisplay(String row, String column) { return String.valueOf(getCellValue(row, column)); }
		});
		Shell shell = new Shell();
		try {
			CrossTableView<String, String> view = new CrossTableView<>(shell, source);
			view.setData(new ArrayList<>(List.of("ccc", "a", "Bb")), List.of("Name", "Size"));
			assertEquals("ccc", view.getRowItem(0));
			assertEquals("Size", view.getColumnItem(1));

			view.applyFilter("B");
			assertEquals("Bb", view.getRowItem(0));
			assertNull(view.getRowItem(1));

			view.applyFilter(null);
			view.applySortKey("Size");
			assertEquals(List.of("a", "Bb", "ccc"), List.of(view.getRowItem(0), view.getRowItem(1), view.getRowItem(2)));
		} finally {
			shell.dispose();
		}
	}
}
