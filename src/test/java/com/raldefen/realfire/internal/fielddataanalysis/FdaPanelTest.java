/*
 * Stores a job over Project__c names and builds an FdaPanel on a Shell. By reflection it creates
 * the toolbar, lays the panel out and calls analyzeSelectedJob. It then checks that the runs
 * table's selection is that job's single stored run. The finally block joins analysis jobs before
 * disposing the shell, so none outlives the test.
 */
package com.raldefen.realfire.internal.fielddataanalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.fielddataanalysis.model.FdaJob;
import com.raldefen.realfire.internal.fielddataanalysis.model.FdaRun;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The Field Data Analysis panel past its Enterprise check, built as its constructor builds it. */
class FdaPanelTest {
	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();

	/**
	 * Reads a private FdaPanel field by name; callers cast the result to the type they expect.
	 */
	private Object field(FdaPanel panel, String name) throws Exception {
		Field f = FdaPanel.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(panel);
	}

	/**
	 * Preferences are installed once for the class, before any panel is built.
	 */
	@BeforeAll
	static void workbenchPreferences() throws Exception {
		StandInConnection.useWorkbenchPreferences();
	}

	@Test
	@SuppressWarnings("unchecked")
	void analyzeShowsTheNewRunOfTheSelectedJob() throws Exception {
		FdaJobStore.INSTANCE.addJob(new FdaJob().setName("Project names").setConnId(org.con.getId())
				.setSobjects(List.of("Project__c")).setFields("Name"));
		Shell shell = new Shell();
		try {
			FdaPanel panel = new FdaPanel(shell); // without a licence: only its message
			Method toolBar = FdaPanel.class.getDeclaredMethod("createToolBar", Composite.class);
			toolBar.setAccessible(true);
			// The panel is passed as the toolbar's own parent, and this call comes before
			// buildLayout.
			toolBar.invoke(panel, panel);
			panel.buildLayout();
			Method analyze = FdaPanel.class.getDeclaredMethod("analyzeSelectedJob");
			analyze.setAccessible(true);
			// No row is picked here; the job checked afterwards is the first item of jobsTable.
			analyze.invoke(panel);

			FdaJob job = ((DataTableWidget<FdaJob>) field(panel, "jobsTable")).getFirstItem();
			DatatableViewer<FdaRun> runs = (DatatableViewer<FdaRun>) field(panel, "runsTable");
			// Matching a one-element list of the selected run means the job has exactly one run
			// and the table selects it.
			assertEquals(FdaJobStore.INSTANCE.listRuns(job.getId()), List.of(runs.getSelectedItem()));
		} finally {
			// Each FieldDataAnalysisJob still running is joined, so no job touches the shell after
			// it is disposed.
			for (Job running : Job.getJobManager().find(null)) {
				if (running instanceof FieldDataAnalysisJob) {
					running.join();
				}
			}
			shell.dispose();
		}
	}
}
