package com.raldefen.realfire.ui.editor.apexeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.connection.model.ExecuteApexContext;
import com.raldefen.realfire.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.realfire.internal.editor.queryeditor.StreamingMessageConsole;
import com.raldefen.realfire.ui.editor.apexeditor.model.DebugLogLevels;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The Apex editor's job runs anonymous Apex in the background and hands the response or error to the UI thread. */
class ApexExecutorJobTest {
	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();

	/**
	 * As the editor shows a success: a log of 1000 characters or more is read back from its file and
	 * parsed, and the console gets only its USER_DEBUG lines.
	 */
	@Test
	void runsApexAndPrintsTheUserDebugLinesOfItsLogToTheConsole() throws Exception {
		StringBuilder console = new StringBuilder();
		IConsole[] consoles = new IConsole[1];
		Field manager = ConsolePlugin.class.getDeclaredField("fConsoleManager"); // outside OSGi the real one needs the extension registry
		manager.setAccessible(true);
		manager.set(ConsolePlugin.getDefault() == null ? new ConsolePlugin() : ConsolePlugin.getDefault(),
				Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IConsoleManager.class },
						(p, m, a) -> m.getName().equals("getConsoles") ? consoles : null));
		StreamingMessageConsole c = new StreamingMessageConsole("Execute Apex Response", null);
		c.setMessageListener(s -> console.append(s).append('\n'));
		consoles[0] = c;
		StringBuilder apex = new StringBuilder();
		for (int i = 1; i <= 20; i++)
			apex.append("System.debug('debug line number ").append(i).append("');\n");

		AtomicReference<ExecuteApexContext> done = new AtomicReference<>();
		AtomicReference<Throwable> error = new AtomicReference<>();
		new ApexExecutorJob(org.con, ctx -> {
			try {
				ExecutionUtils.showApexResponse(ctx);
			} catch (NullPointerException noPage) { // last, showing the console view needs a workbench page
			} catch (Throwable e) { // recorded here: the UI thread would show it in a dialog
				error.set(e);
			}
			done.set(ctx);
		}, (ctx, e) -> error.set(e), apex.toString(), new DebugLogLevels()).schedule();
		pump(() -> done.get() != null || error.get() != null);
		assertNull(error.get());

		var response = done.get().getResponse();
		assertTrue(response.isSuccess() && response.getLogText().length() >= 1000);
		assertTrue(response.getDebugLog().getFile().exists());
		String text = console.toString();
		assertTrue(text.contains("1: System.debug('debug line number 1');"), text);
		assertTrue(text.matches("(?s).*\\d\\d:\\d\\d:\\d\\d\\.0 \\[20\\]\\|DEBUG\\|debug line number 20\n.*"), text);
		assertFalse(text.contains("CODE_UNIT_STARTED"), text);
		assertTrue(text.contains("Apex execution completed on [Stand-in]"), text);
	}

	/** A failing call reaches the error callback with the Apex that was sent, never the success one. */
	@Test
	void handsAFailedRunToTheErrorCallback() throws Exception {
		StandInConnection gone = new StandInConnection("Gone");
		gone.stop();
		AtomicReference<ExecuteApexContext> failed = new AtomicReference<>();
		AtomicReference<Throwable> error = new AtomicReference<>();
		new ApexExecutorJob(gone.con, failed::set, (ctx, e) -> {
			error.set(e);
			failed.set(ctx);
		}, "System.debug('x');", new DebugLogLevels()).schedule();
		pump(() -> failed.get() != null);

		assertNotNull(error.get(), "not the error callback");
		assertEquals("System.debug('x');", failed.get().getResponse().getApex());
		assertEquals(gone.con, failed.get().getConnection());
	}

	private static void pump(BooleanSupplier until) throws InterruptedException {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + 8000;
		while (!until.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch())
				Thread.sleep(10);
		}
		assertTrue(until.getAsBoolean(), "no callback in time");
	}
}
