/*
 * Builds an ApexEditor without its constructors or a running workbench. The instance is allocated
 * through Unsafe, and reflection sets the fields these tests need: a toolbar, the history service,
 * a stop watch, a SourceViewer holding two debug lines, and an editor site whose progress service
 * only records the jobs it is asked to schedule. The tests therefore check the editor through that
 * recorded job list or through the shared execution history. After each test, the history is
 * emptied, the shell disposed and the Application instance cleared.
 */
package com.raldefen.realfire.ui.editor.apexeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.core.utils.StopWatch;
import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.view.executionhistory.model.ExecutionHistoryItem;
import com.raldefen.realfire.internal.workspace.ExecutionHistoryService;
import com.raldefen.realfire.ui.Application;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.part.WorkbenchPart;
import org.eclipse.ui.progress.IWorkbenchSiteProgressService;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import sun.misc.Unsafe;

/** The Apex editor runs its text on the picked connection (its toolbar and text as createPartControl builds them, its site's progress service recording the job). */
class ApexEditorTest {
	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();
	private static final String APEX = "System.debug('one');\nSystem.debug('two');";

	/**
	 * Filled by the proxy progress service; a job added here is recorded but never run.
	 */
	private final List<Job> scheduled = new ArrayList<>();
	private Shell shell;
	private ApexEditor editor;

	@BeforeEach
	void openEditor() throws Exception {
		set(Application.class, null, "instance", new Application()); // the connection combo lists connections once the program runs
		shell = new Shell();
		Field unsafe = Unsafe.class.getDeclaredField("theUnsafe"); // the text editor's constructors need the running editors plug-in
		unsafe.setAccessible(true);
		// allocateInstance skips every constructor and field initializer, so only the fields set
		// below hold values, and everything else stays null or zero.
		editor = (ApexEditor) ((Unsafe) unsafe.get(null)).allocateInstance(ApexEditor.class);
		set(ApexEditor.class, editor, "historyService", ExecutionHistoryService.instance);
		set(ApexEditor.class, editor, "stopWatch", new StopWatch());
		set(ApexEditor.class, editor, "toolbar", new ApexEditorToolbar(shell, editor));
		// This viewer is set as AbstractTextEditor's fSourceViewer, so the editor reads the APEX
		// text from this document.
		SourceViewer viewer = new SourceViewer(shell, null, SWT.NONE);
		viewer.setDocument(new Document(APEX));
		set(AbstractTextEditor.class, editor, "fSourceViewer", viewer);
		// The proxy returns List.add's boolean for schedule and null for every other method. A
		// null returned for a primitive-typed method throws a NullPointerException, so the code
		// under test may call only schedule on it.
		Object progress = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IWorkbenchSiteProgressService.class },
				(p, m, a) -> m.getName().equals("schedule") ? scheduled.add((Job) a[0]) : null);
		set(WorkbenchPart.class, editor, "partSite", Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IEditorSite.class }, (p, m, a) -> m.getName().equals("getService") ? progress : null));
	}

	@AfterEach
	void close() throws Exception {
		// Clears the items this test added to the shared singleton, so the next test starts from
		// an empty history.
		ExecutionHistoryService.instance.removeItems(new ArrayList<>(ExecutionHistoryService.instance.getItems()));
		shell.dispose();
		set(Application.class, null, "instance", null);
	}

	/** The Execute Apex command calls execute(): it schedules the editor's run. */
	@Test
	void executeRunsTheEditorsApex() {
		// execute hands exactly one job to the site's progress service instead of running it; the
		// checks cover the count and the type.
		editor.execute();
		assertEquals(1, scheduled.size());
		assertTrue(scheduled.get(0) instanceof ApexExecutorJob);
	}

	@Test
	void recordsTheRunInTheHistoryUnderItsConnection() {
		// Taking get(0) relies on this run's item being first in the history, which close keeps
		// empty between tests.
		editor.executeApex();
		ExecutionHistoryItem item = ExecutionHistoryService.instance.getItems().get(0);
		// The item carries the name of the connection picked in the toolbar and the editor's whole
		// text.
		assertEquals("Stand-in", item.getConnection());
		assertEquals(APEX, item.getText());
	}

	/**
	 * Sets a field on the exact class that declares it, including private fields and static ones
	 * when target is null. getDeclaredField does not search superclasses, so AbstractTextEditor
	 * and WorkbenchPart are named for their own fields.
	 */
	private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}
}
