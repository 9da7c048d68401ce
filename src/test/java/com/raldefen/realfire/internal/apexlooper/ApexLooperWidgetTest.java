package com.raldefen.realfire.internal.apexlooper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.debuglogs.DebugLogService;
import com.raldefen.realfire.ui.Activator;
import com.raldefen.realfire.ui.Application;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Apex looper runs its script once per row of the input file against the stand-in org. */
class ApexLooperWidgetTest {
	@Test
	void runsTheScriptForEachInputRow(@TempDir Path workspace) throws Exception {
		String text = runOverTwoRows(workspace, -1, "", null);
		assertTrue(text.contains("System.debug('row first');") && text.contains("System.debug('row second');"), text);
		assertTrue(text.contains("Overall Status: Completed Loops 2 of 2 in"), text);
	}

	/** A loop count of 0 is no count, as the settings dialog shows it blank: every input row runs. */
	@Test
	void aLoopCountOfZeroRunsEveryInputRow(@TempDir Path workspace) throws Exception {
		String text = runOverTwoRows(workspace, 0, "", null);
		assertTrue(text.contains("Overall Status: Completed Loops 2 of 2 in"), text);
	}

	/** Another org picked in the toolbar while the loop waits between runs leaves the run on its own org. */
	@Test
	void aRunKeepsItsConnectionWhenAnotherIsPicked(@TempDir Path workspace) throws Exception {
		StandInConnection other = new StandInConnection("Other");
		try {
			int otherLogs = logCount(other.con);
			String text = runOverTwoRows(workspace, -1, ",\"betweenRunDelaySettings\":{\"type\":\"fixed\",\"properties\":{\"delay\":1500}}",
					other.con);
			assertTrue(text.contains("Overall Status: Completed Loops 2 of 2 in"), text);
			assertEquals(otherLogs, logCount(other.con));
		} finally {
			other.stop();
		}
	}

	/**
	 * Runs the script with the given loop count and further settings over an input file of two rows, picking
	 * the given connection once the loop waits between runs; returns the console's text.
	 */
	private static String runOverTwoRows(Path workspace, int loopCount, String settings, SalesforceConnection picked) throws Exception {
		var con = StandInConnection.open(workspace);
		Path csv = Files.writeString(workspace.resolve("input.csv"), "n\nfirst\nsecond\n");
		Activator.getDefault().getPreferenceStore().setValue("apexlooper.settings", "{\"loopCount\":" + loopCount + ",\"clearConsole\":false,"
				+ "\"retryAttempts\":0,\"inputFile\":\"" + csv.toString().replace("\\", "/") + "\"" + settings + "}");
		Field app = Application.class.getDeclaredField("instance");
		app.setAccessible(true);
		app.set(null, new Application()); // the connection picker lists connections only once the program runs
		Shell shell = new Shell();
		try {
			ApexLooperWidget looper = new ApexLooperWidget(shell, con, "System.debug('row ${n}');", null);
			field(looper, "runItem", ToolItem.class).notifyListeners(SWT.Selection, new Event());
			StyledText console = field(looper, "consoleText", StyledText.class);
			Display display = shell.getDisplay();
			long end = System.currentTimeMillis() + 8000;
			while (!console.getText().contains("Overall Status") && System.currentTimeMillis() < end) {
				if (picked != null && console.getText().contains("Waiting for")) {
					Method pick = ApexLooperWidget.class.getDeclaredMethod("onConnectionSelected", SalesforceConnection.class);
					pick.setAccessible(true);
					pick.invoke(looper, picked); // as the toolbar's connection picker does
					picked = null;
				}
				if (!display.readAndDispatch())
					Thread.sleep(10);
			}
			return console.getText();
		} finally {
			shell.dispose();
			app.set(null, null);
			StandInConnection.close();
		}
	}

	/** As the Apex Looper editor opens it, with its title callback, while no connection is listed to pick; Run then starts nothing. */
	@Test
	void opensWithNoConnectionPicked(@TempDir Path workspace) throws Exception {
		StandInConnection.useWorkspace(workspace);
		Shell shell = new Shell();
		try {
			List<String> titles = new ArrayList<>();
			ApexLooperWidget looper = new ApexLooperWidget(shell, null, "System.debug('x');", titles::add);
			assertTrue(titles.isEmpty(), titles.toString());
			Method run = ApexLooperWidget.class.getDeclaredMethod("toggleExecution"); // what Run calls, without its error dialog
			run.setAccessible(true);
			run.invoke(looper);
			assertFalse(field(looper, "running", Boolean.class));
		} finally {
			shell.dispose();
		}
	}

	private static int logCount(SalesforceConnection con) {
		return DebugLogService.instance.fetchLogs(con, true, true, new NullProgressMonitor()).size();
	}

	private static <T> T field(Object o, String name, Class<T> type) throws Exception {
		Field f = ApexLooperWidget.class.getDeclaredField(name);
		f.setAccessible(true);
		return type.cast(f.get(o));
	}
}
