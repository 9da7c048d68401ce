/*
 * Opens the New Objects dialog without blocking, on a fresh Shell, with one entry. It then reaches
 * the private objectTable field and the duplicateRows and removeSelected methods by reflection,
 * and checks the table's filtered items after each call. The finally block closes the dialog
 * before disposing the parent shell.
 */
package com.raldefen.realfire.internal.editor.objecteditor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.ui.DialogMode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The rows of the New Objects dialog. */
class AddObjectsDialogTest {
	/**
	 * The extension supplies org.con, the connection the dialog is built with.
	 */
	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();

	/** A duplicated row can be deleted on its own: the row it came from stays. */
	@Test
	void duplicatesARowAndDeletesTheCopy() throws Exception {
		ObjectEntry invoice = new ObjectEntry();
		invoice.setValue("Label", "Invoice");
		Shell parent = new Shell();
		AddObjectsDialog dialog = new AddObjectsDialog(parent, org.con, List.of(invoice), DialogMode.add);
		// Without this, open() would stay in the dialog's event loop and the steps below would
		// never run.
		dialog.setBlockOnOpen(false);
		try {
			dialog.open();
			Field tableField = AddObjectsDialog.class.getDeclaredField("objectTable");
			tableField.setAccessible(true);
			@SuppressWarnings("unchecked")
			DataTableWidget<ObjectEntry> table = (DataTableWidget<ObjectEntry>) tableField.get(dialog);
			table.selectRow(0);
			invoke(dialog, "duplicateRows");
			assertEquals(2, table.getFilteredItems().size());

			// Row 0 is selected again before the removal. The remaining list equals
			// List.of(invoice), which shows row 0 held the copy.
			table.selectRow(0);
			invoke(dialog, "removeSelected");
			assertEquals(List.of(invoice), table.getFilteredItems());
		} finally {
			dialog.close();
			parent.dispose();
		}
	}

	/**
	 * Finds only a no-argument method declared on the exact runtime class of target. An exception
	 * thrown inside it arrives wrapped in InvocationTargetException.
	 */
	private static void invoke(Object target, String name) throws Exception {
		Method m = target.getClass().getDeclaredMethod(name);
		m.setAccessible(true);
		m.invoke(target);
	}
}
