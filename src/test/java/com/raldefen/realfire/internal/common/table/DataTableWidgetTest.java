/*
 * Builds a DataTableWidget over one row with one editable text column, whose setter writes into
 * the row's String array, and types into it with key events. The shell is sized, opened and laid
 * out before the cell is selected and the keys are sent. The first key goes to the grid control
 * and leaves an active cell editor on the selected cell. Enter then goes to that editor's own
 * control, and the typed value reaches the row through the setter.
 */
package com.raldefen.realfire.internal.common.table;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.grid.DatagridSelection;
import com.raldefen.realfire.internal.connection.StandInConnection;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A cell of an editable column takes what is typed into it, and Enter writes it to the row. */
class DataTableWidgetTest {

	/**
	 * Sets both character and keyCode to c so listeners reading either field see the key;
	 * notifyListeners delivers it at once, without going through the display's event queue.
	 */
	private static void key(Control control, char c) {
		Event e = new Event();
		e.character = c;
		e.keyCode = c;
		control.notifyListeners(SWT.KeyDown, e);
	}

	@Test
	void typingIntoAnEditableCellSetsTheValue(@TempDir Path workspace) throws Exception {
		StandInConnection.useWorkspace(workspace);
		List<String[]> rows = new ArrayList<>();
		// One row whose only cell starts as null; the getter and the setter both use index 0.
		rows.add(new String[1]);
		DataTableBuilder<String[]> builder = new DataTableBuilder<>();
		builder.addColumn("Label", ColumnType.text, 100, r -> r[0]).setEditable(true)
				.setValueSetter((r, v) -> r[0] = (String) v);
		Shell shell = new Shell();
		shell.setLayout(new FillLayout());
		try {
			DataTableWidget<String[]> table = new DataTableWidget<>(shell, builder);
			table.setItems(rows);
			shell.setSize(400, 300);
			shell.open();
			shell.layout(true, true);
			// Row 0 and column 0, the only cell, so the typed key lands on it.
			table.getGrid().setSelection(new DatagridSelection(List.of(0), List.of(0)));
			Control grid = table.getGrid().getControl();
			key(grid, 'a');
			// The 'a' sent to the grid opened an editor; SWT.CR must go to that editor's control,
			// not to the grid, to commit the value.
			key(((NatTable) grid).getActiveCellEditor().getEditorControl(), SWT.CR);
			assertEquals("a", rows.get(0)[0]);
		} finally {
			shell.dispose();
		}
	}
}
