/*
 * Builds a RecordCountPanel for Project__c on a connection opened over a temporary workspace and
 * asks for an accurate refresh. It then pumps the SWT event loop until the count text appears or
 * eight seconds pass. The connection is closed once, after all tests.
 */
package com.raldefen.realfire.internal.editor.objecteditor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.realfire.internal.connection.StandInConnection;

import java.nio.file.Path;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The object editor's Record Count tab counts an object's records in the background and shows the count. */
class RecordCountPanelTest {

	@AfterAll
	static void disconnect() {
		StandInConnection.close();
	}

	@Test
	void refreshesTheAccurateRecordCount(@TempDir Path workspace) throws Exception {
		var con = StandInConnection.open(workspace);
		Shell shell = new Shell();
		try {
			RecordCountPanel panel = new RecordCountPanel(shell, con, "Project__c");
			panel.init();
			// The count widget is found by position, as the second child.
			Text count = (Text) panel.getChildren()[1]; // below the toolbar
			panel.refreshRecordCount(true);
			Display display = shell.getDisplay();
			// The background count reaches the widget through the display, so this loop has to
			// dispatch events. When no event is waiting it sleeps 10 ms instead of spinning. On
			// timeout, the assertion message prints whatever text is shown.
			long end = System.currentTimeMillis() + 8000;
			while (!count.getText().startsWith("Object has") && System.currentTimeMillis() < end) {
				if (!display.readAndDispatch())
					Thread.sleep(10);
			}
			assertTrue(count.getText().startsWith("Object has 3 records"), count.getText());
		} finally {
			shell.dispose();
		}
	}
}
