/*
 * Builds a DataloadsView on an unlicensed shell, then calls its private pane builders by
 * reflection in the order its constructor uses. This gives the view a toolbar, dataloads table,
 * steps table and runs pane next to the licence message. Each test gets a new shell, view and
 * stored dataload. Private fields such as runsTable and dataloadsTable are read through field().
 * Members are named as strings, so renaming one in DataloadsView breaks these tests only at run
 * time.
 */
package com.raldefen.realfire.internal.dataload.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.widgets.ResizableSplitPane;
import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.dataload.DataloadService;
import com.raldefen.realfire.internal.dataload.RunOptions;
import com.raldefen.realfire.internal.license.features.LicenseException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The Dataloads view past its Enterprise check (its panes built as its constructor builds them, on the
 * records its licensed listing would give): a dataload with a run, and its Edit button.
 */
class DataloadsViewTest {
	/**
	 * Static, so one connection serves every test of the class.
	 */
	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();
	private final DataloadService service = DataloadService.instance;
	private Shell shell;
	private DataloadsView view;
	private Dataload dataload;

	/**
	 * Invokes a private method of the current view by name and exact parameter types; an exception
	 * thrown inside comes back wrapped in InvocationTargetException.
	 */
	private Object call(String name, Class<?>[] types, Object... args) throws Exception {
		Method m = DataloadsView.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(view, args);
	}

	/**
	 * Reads a private field of the current view; the caller casts the value.
	 */
	private Object field(String name) throws Exception {
		Field f = DataloadsView.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(view);
	}

	@BeforeAll
	static void workbenchPreferences() throws Exception {
		StandInConnection.useWorkbenchPreferences();
	}

	@BeforeEach
	void build() throws Exception {
		shell = new Shell();
		view = new DataloadsView(shell); // without a licence: only its message
		// The view itself is passed as the toolbar's parent composite.
		call("createToolbar", new Class<?>[] { org.eclipse.swt.widgets.Composite.class }, view);
		// A vertical main split holds the dataload split, with the dataloads and steps tables, and
		// after it the runs pane.
		SashForm mainSash = new ResizableSplitPane(view, SWT.NONE);
		mainSash.setOrientation(SWT.VERTICAL);
		SashForm dataloadSash = new ResizableSplitPane(mainSash, SWT.NONE);
		call("createDataloadsTable", new Class<?>[] { SashForm.class }, dataloadSash);
		call("createStepsTable", new Class<?>[] { SashForm.class }, dataloadSash);
		call("createRunsPane", new Class<?>[] { SashForm.class }, mainSash);

		// Stored anew for each test, so each test works on its own dataload id.
		dataload = new Dataload();
		dataload.setName("G5 Contacts");
		service.addDataload(dataload);
	}

	@AfterEach
	void close() {
		// Disposing the shell disposes the view and its panes with it.
		shell.dispose();
	}

	@Test
	@SuppressWarnings("unchecked")
	void selectingADataloadWithARunSelectsTheRun() throws Exception {
		// A completed run with id 1 saved for this dataload, which listRuns then returns.
		DataloadRun run = new DataloadRun().setDataload_id(dataload.getId());
		run.setId("1");
		run.setStatus(RunStatus.completed);
		service.saveRun(dataload, run, new RunOptions());
		// No row is selected in this test, so the selected dataload's id is set directly.
		Field id = DataloadsView.class.getDeclaredField("dataloadId");
		id.setAccessible(true);
		id.set(view, dataload.getId());
		// what refreshRuns hands the runs table for the selected dataload
		DatatableViewer<DataloadRun> runs = (DatatableViewer<DataloadRun>) field("runsTable");
		runs.setItems(service.listRuns(dataload));
		// Handing over the items alone must select the run, so the selected item is run 1.
		assertEquals("1", runs.getSelectedItem().getId());
	}

	@Test
	@SuppressWarnings("unchecked")
	void editOpensTheDataloadsEditorInsteadOfWritingACopy() throws Exception {
		DataTableWidget<Dataload> table = (DataTableWidget<Dataload>) field("dataloadsTable");
		table.setItems(List.of(dataload));
		Display display = Display.getDefault();
		// The table fills its model later, so UI events are dispatched, with a 10 ms sleep when
		// none are queued, for up to 5 seconds until the dataload shows among the filtered
		// records.
		long end = System.currentTimeMillis() + 5000;
		while (table.getModel().getFilteredRecords().isEmpty() && System.currentTimeMillis() < end)
			if (!display.readAndDispatch())
				Thread.sleep(10);
		table.selectRow(0);
		// the editor's own Enterprise check refuses: Edit went to the editor
		InvocationTargetException e = assertThrows(InvocationTargetException.class,
				() -> call("editSelectedDataload", new Class<?>[0]));
		assertInstanceOf(LicenseException.class, e.getCause());
		// No stored dataload's name ends in " Copy", so Edit wrote no copy before the editor
		// refused.
		assertEquals(List.of(), service.loadDataloads().stream().map(Dataload::getName).filter(n -> n.endsWith(" Copy")).toList());
	}
}
