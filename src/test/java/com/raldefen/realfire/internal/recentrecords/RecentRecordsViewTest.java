package com.raldefen.realfire.internal.recentrecords;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.recentrecords.model.RecentRecord;
import com.raldefen.realfire.ui.Application;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The Recent Records view: its refresh job fills the table, and its filter box narrows the rows shown. */
class RecentRecordsViewTest {
	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();

	private final Field app;
	private Shell shell;
	private DataTableWidget<RecentRecord> table;
	private NatTable grid;
	private final List<String> dialogs = new ArrayList<>();

	RecentRecordsViewTest() throws Exception {
		app = Application.class.getDeclaredField("instance");
		app.setAccessible(true);
	}

	/** Pumps the UI thread until done; an error dialog is noted and closed. */
	private void await(BooleanSupplier done) throws InterruptedException {
		Display display = Display.getDefault();
		Runnable[] closer = new Runnable[1];
		closer[0] = () -> {
			for (Shell s : display.getShells())
				if (s != shell && !s.isDisposed()) {
					dialogs.add(s.getText());
					s.close();
				}
			display.timerExec(200, closer[0]);
		};
		display.timerExec(200, closer[0]);
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
			if (!display.readAndDispatch())
				Thread.sleep(10);
		display.timerExec(-1, closer[0]);
	}

	@BeforeEach
	@SuppressWarnings("unchecked")
	void refresh() throws Exception {
		app.set(null, new Application()); // the connection picker lists connections only once the program runs
		shell = new Shell();
		shell.setLayout(new FillLayout());
		RecentRecordsView view = new RecentRecordsView(shell, org.con);
		shell.setSize(1000, 1500); // tall enough to show every row
		shell.open();
		Field f = RecentRecordsView.class.getDeclaredField("table");
		f.setAccessible(true);
		table = (DataTableWidget<RecentRecord>) f.get(view);
		grid = (NatTable) table.getGrid().getControl();
		Method refresh = RecentRecordsView.class.getDeclaredMethod("refresh");
		refresh.setAccessible(true);
		refresh.invoke(view);
		await(() -> !table.getModel().getRecords().isEmpty());
	}

	@AfterEach
	void close() throws Exception {
		shell.dispose();
		app.set(null, null);
	}

	/** The refresh job sets the toolbar's status on its own thread, then hands the records to the table. */
	@Test
	void refreshFillsTheTable() throws Exception {
		int all = table.getModel().getRecords().size();
		await(() -> grid.getRowCount() == all + 1);
		assertTrue(all > 0 && dialogs.isEmpty(), all + " records, " + dialogs.size() + " error dialogs");
		assertEquals(all + 1, grid.getRowCount()); // header row and one per record
	}

	@Test
	void filterNarrowsTheRowsShown() throws Exception {
		int all = table.getModel().getRecords().size();
		table.applyFilter("Globex");
		await(() -> table.getModel().getFilteredRecords().size() < all);
		int shown = table.getModel().getFilteredRecords().size();
		await(() -> grid.getRowCount() == shown + 1);
		assertTrue(shown > 0 && shown < all, shown + " of " + all);
		assertEquals(shown + 1, grid.getRowCount());
	}
}
