package com.raldefen.realfire.internal.view.soqlresult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The query results grid: a selected cell's value goes to the Value Viewer. */
class SoqlResultViewTest {
	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();

	@Test
	void publishesTheFirstSelectedCellToTheValueViewer() throws Exception {
		List<Object> shown = new ArrayList<>();
		String sub = EventService.INSTANCE.subscribe(EventType.ValueViewer_Value, e -> shown.add(e.getData()));
		Shell shell = new Shell();
		try {
			String soql = "select Id, Name, Industry from Account order by Name";
			SoqlResultView view = new SoqlResultView(shell, null, true);
			view.setResults(org.con, soql, org.con.queryAllRows(soql, new NullProgressMonitor()));
			Field grid = SoqlResultView.class.getDeclaredField("dataGrid");
			grid.setAccessible(true);
			((DatagridView) grid.get(view)).setSelection(new DatagridSelection(List.of(1), List.of(2)));
			long end = System.currentTimeMillis() + 5000;
			while (shown.isEmpty() && System.currentTimeMillis() < end)
				if (!Display.getCurrent().readAndDispatch())
					Thread.sleep(10);
			// the grid selects the cell's row: its first cell, Acme Robotics' Id
			assertEquals(List.of("001000000000003AAA"), shown);
		} finally {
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
			RelatedRecordsPanel panel = new RelatedRecordsPanel(shell, org.con, accounts, null);
			Field view = RelatedRecordsPanel.class.getDeclaredField("resultView");
			view.setAccessible(true);
			SoqlResultView related = (SoqlResultView) view.get(panel);
			panel.setRecords(accounts.getRecords());
			panel.setField(org.con.getObjectDetails("Account").getChildField("Contacts"));
			// the contacts are shown once their grid publishes its first cell
			long end = System.currentTimeMillis() + 10000;
			while (shown.isEmpty() && System.currentTimeMillis() < end)
				if (!Display.getCurrent().readAndDispatch())
					Thread.sleep(10);
			assertFalse(related.getQueryState().getRecords().isEmpty());
			panel.setRecords(List.of());
			assertEquals(List.of(), related.getQueryState().getRecords());
		} finally {
			EventService.INSTANCE.unsubscribe(sub);
			shell.dispose();
		}
	}
}
