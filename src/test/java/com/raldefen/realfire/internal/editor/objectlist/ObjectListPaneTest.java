/*
 * Opens ObjectListPane with inline details switched on through reflection and asks it to show
 * Account's details. It disposes the pane at once, waits for background jobs and drains pending UI
 * events. It passes if nothing is thrown along the way.
 */
package com.raldefen.realfire.internal.editor.objectlist;

import com.raldefen.realfire.internal.connection.StandInConnection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The objects list with its inline details pane. */
class ObjectListPaneTest {
	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();

	@Test
	void detailsArrivingAfterCloseAreDropped() throws Exception {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		shell.setLayout(new FillLayout());
		try {
			ObjectListPane pane = new ObjectListPane(shell, org.con, false);
			Field inline = ObjectListPane.class.getDeclaredField("showInlineDetails");
			inline.setAccessible(true);
			inline.set(pane, true);
			pane.init();
			Method show = ObjectListPane.class.getDeclaredMethod("showDetailsFor", List.class);
			show.setAccessible(true);
			show.invoke(pane, List.of(org.con.getSobjectSummary("Account")));
			pane.dispose();
			// Waits up to 8000 ms so the details job finishes only after dispose, which is the
			// case being checked.
			StandInConnection.awaitJobs(8000);
			// The empty loop runs every queued UI runnable until readAndDispatch reports none
			// left. Any late update therefore meets the disposed pane inside this method.
			while (display.readAndDispatch()) {
			}
		} finally {
			shell.dispose();
		}
	}
}
