/*
 * Drives SoqlResultView on SWT widgets. Results from queryAllRows on the StandInConnection.Listed
 * connection are set on a view inside a new Shell, and the private dataGrid and selectionLayer
 * fields are reached through reflection. Each test subscribes to ValueViewer_Value and pumps the
 * display until an event arrives, because the grid publishes only while events are dispatched.
 * Subscriptions and shells are released in finally blocks, so later tests get no stray listeners.
 * The tests cover publishing a selected cell, emptying related child records when no record is
 * selected, and copying a selected cell to the clipboard as a text table.
 */
package com.raldefen.realfire.internal.view.soqlresult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.realfire.internal.common.grid.DatagridSelection;
import com.raldefen.realfire.internal.common.grid.DatagridView;
import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.event.EventService;
import com.raldefen.realfire.internal.event.EventType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The query results grid: a selected cell's value goes to the Value Viewer; a selection is copied as a text table. */
class SoqlResultViewTest {
	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();

	private static SoqlResultView accountsByName(Shell shell) throws Exception {
		// Ordering by Name fixes which account sits in each row. Selecting Id, Name and Industry
		// gives the column indexes 0, 1 and 2 that the tests use.
		String soql = "select Id, Name, Industry from Account order by Name";
		SoqlResultView view = new SoqlResultView(shell, null, true);
		view.setResults(org.con, soql, org.con.queryAllRows(soql, new NullProgressMonitor()));
		return view;
	}

	private static DatagridView gridOf(SoqlResultView view) throws Exception {
		// dataGrid is a private field of the view, so it is read by reflection.
		Field grid = SoqlResultView.class.getDeclaredField("dataGrid");
		grid.setAccessible(true);
		return (DatagridView) grid.get(view);
	}

	/**
	 * Runs the SWT event loop on the calling thread until the list gets an entry or the time runs
	 * out, and sleeps 10 ms whenever no event is pending. A timeout returns silently and leaves
	 * the failure to the caller's assertion. Display.getCurrent() is non-null only on a thread
	 * that owns a Display, so this must run on the thread that created the Shell.
	 */
	private static void awaitFirst(List<Object> shown, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (shown.isEmpty() && System.currentTimeMillis() < end)
			if (!Display.getCurrent().readAndDispatch())
				Thread.sleep(10);
	}

	@Test
	void publishesTheFirstSelectedCellToTheValueViewer() throws Exception {
		List<Object> shown = new ArrayList<>();
		String sub = EventService.INSTANCE.subscribe(EventType.ValueViewer_Value, e -> shown.add(e.getData()));
		Shell shell = new Shell();
		try {
			SoqlResultView view = accountsByName(shell);
			gridOf(view).setSelection(new DatagridSelection(List.of(1), List.of(2)));
			awaitFirst(shown, 5000);
			// the grid selects the cell's row: its first cell, Acme Robotics' Id
			assertEquals(List.of("001000000000003AAA"), shown);
		} finally {
			// Unsubscribing here keeps the shared EventService from adding to the list of any
			// later test.
			EventService.INSTANCE.unsubscribe(sub);
			shell.dispose();
		}
	}

	@Test
	void clearsTheChildRecordsOfTheLastSelectionWhenNoRecordIsSelected() throws Exception {
		List<Object> shown = new ArrayList<>();
		String sub = EventService.INSTANCE.subscribe(EventType.ValueViewer_Value, e -> shown.add(e.getData()));
		Shell shell = new Shell();
		try {
			SoqlQueryState accounts = org.con.queryAllRows("select Id, Name from Account", new NullProgressMonitor());
			// The panel is built over the accounts, and its private resultView is read so the test
			// can inspect the child grid's query state.
			RelatedRecordsPanel panel = new RelatedRecordsPanel(shell, org.con, accounts, null);
			Field view = RelatedRecordsPanel.class.getDeclaredField("resultView");
			view.setAccessible(true);
			SoqlResultView related = (SoqlResultView) view.get(panel);
			// Records are set first and the Contacts child field second; the wait below lets the
			// child rows arrive.
			panel.setRecords(accounts.getRecords());
			panel.setField(org.con.getObjectDetails("Account").getChildField("Contacts"));
			// the contacts are shown once their grid publishes its first cell
			awaitFirst(shown, 10000);
			assertFalse(related.getQueryState().getRecords().isEmpty());
			// The next assertion runs without pumping events, so an empty record list must empty
			// the child results at once.
			panel.setRecords(List.of());
			assertEquals(List.of(), related.getQueryState().getRecords());
		} finally {
			EventService.INSTANCE.unsubscribe(sub);
			shell.dispose();
		}
	}

	@Test
	void copiesTheSelectedColumnAsATextTable() throws Exception {
		List<Object> shown = new ArrayList<>();
		String sub = EventService.INSTANCE.subscribe(EventType.ValueViewer_Value, e -> shown.add(e.getData()));
		Shell shell = new Shell();
		try {
			SoqlResultView view = accountsByName(shell);
			Field layer = DatagridView.class.getDeclaredField("selectionLayer");
			layer.setAccessible(true);
			// selectionLayer is private in DatagridView; reading it lets the test select a cell by
			// position.
			SelectionLayer selection = (SelectionLayer) layer.get(gridOf(view));
			// one cell of the last column, second row
			selection.clear();
			// Converting index to position keeps the choice right even if columns or rows have
			// moved. Column index 2 is Industry, and row index 1 is the second account by name.
			selection.setSelectedCell(selection.getColumnPositionByIndex(2), selection.getRowPositionByIndex(1));
			// The first ten characters of the expected cell are the fragment to look for in the
			// copied text. substring throws if the value is shorter than ten.
			String cell = String.valueOf(view.getCellValue(1, 2)).substring(0, 10);
			// the status line it reports to needs a workbench: its error dialog is closed
			Display display = shell.getDisplay();
			// A one-element array lets the lambda reschedule itself, because a lambda cannot read
			// the local variable it is being assigned to.
			Runnable[] closer = new Runnable[1];
			// Every 100 ms, closes each shell other than the test's own, which dismisses dialogs
			// that open while copyAsTable runs.
			closer[0] = () -> {
				for (Shell s : display.getShells())
					if (s != shell)
						s.close();
				display.timerExec(100, closer[0]);
			};
			display.timerExec(100, closer[0]);
			view.copyAsTable();
			// A negative delay cancels the pending timer, so the closer stops once copying
			// returns.
			display.timerExec(-1, closer[0]);
			// the selection's late Value Viewer event is let out before the grid goes
			awaitFirst(shown, 5000);
			// The clipboard is read as plain text and disposed right after.
			Clipboard clipboard = new Clipboard(display);
			String table = (String) clipboard.getContents(TextTransfer.getInstance());
			clipboard.dispose();
			// Passes only if the text holds the selected cell's fragment and not the prefix of the
			// Id shown in the first test. The table itself is the failure message.
			assertTrue(table.contains(cell) && !table.contains("0010000000"), table);
		} finally {
			EventService.INSTANCE.unsubscribe(sub);
			shell.dispose();
		}
	}
}
