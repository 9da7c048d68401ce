package com.raldefen.realfire.internal.apexlooper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.ui.Activator;
import com.raldefen.realfire.ui.Application;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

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
		String text = runOverTwoRows(workspace, -1);
		assertTrue(text.contains("System.debug('row first');") && text.contains("System.debug('row second');"), text);
		assertTrue(text.contains("Overall Status: Completed Loops 2 of 2 in"), text);
	}

	/** A loop count of 0 is no count, as the settings dialog shows it blank: every input row runs. */
	@Test
	void aLoopCountOfZeroRunsEveryInputRow(@TempDir Path workspace) throws Exception {
		String text = runOverTwoRows(workspace, 0);
		assertTrue(text.contains("Overall Status: Completed Loops 2 of 2 in"), text);
	}

	/** Runs the script with the given loop count over an input file of two rows; returns the console's text. */
	private static String runOverTwoRows(Path workspace, int loopCount) throws Exception {
		var con = StandInConnection.open(workspace);
		Path csv = Files.writeString(workspace.resolve("input.csv"), "n\nfirst\nsecond\n");
		Activator.getDefault().getPreferenceStore().setValue("apexlooper.settings", "{\"loopCount\":" + loopCount + ",\"clearConsole\":false,"
				+ "\"retryAttempts\":0,\"inputFile\":\"" + csv.toString().replace("\\", "/") + "\"}");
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

	private static <T> T field(Object o, String name, Class<T> type) throws Exception {
		Field f = ApexLooperWidget.class.getDeclaredField(name);
		f.setAccessible(true);
		return type.cast(f.get(o));
	}
}
