/*
 * Drives the Search Data widgets against the listed connection's org. The first test calls the
 * private executeSearch by reflection while the search box is empty. It then pumps the SWT event
 * loop until the results container shows a MessagePanel, because the answer arrives
 * asynchronously. The second test runs one SOSL query directly on the connection and shows its
 * results twice in a view created without tabs.
 */
package com.raldefen.realfire.internal.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.connection.model.query.SoslQueryState;
import com.raldefen.realfire.internal.view.sosl.SoslResultsView2;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Search Data: a search with an empty search box shows the org's refusal in place of the results,
 * and the results of a search without tabs replace those of the one before.
 */
class GlobalSearchWidgetTest {
	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();

	@Test
	void anEmptySearchTermShowsTheOrgsError() throws Exception {
		Shell shell = new Shell();
		try {
			// Nothing is typed into the search box, so executeSearch sends an empty term.
			GlobalSearchWidget widget = new GlobalSearchWidget(shell, org.con, true, true, null, true);
			Method search = GlobalSearchWidget.class.getDeclaredMethod("executeSearch");
			search.setAccessible(true);
			search.invoke(widget);
			Field f = GlobalSearchWidget.class.getDeclaredField("resultsContainer");
			f.setAccessible(true);
			Composite results = (Composite) f.get(widget);
			Display display = shell.getDisplay();
			// Waits at most ten seconds; after that the loop ends, and the cast below fails
			// instead of hanging.
			long end = System.currentTimeMillis() + 10000;
			// readAndDispatch runs queued UI work, such as swapping in the message panel; the
			// thread sleeps only when nothing was dispatched, so the loop does not spin.
			while (!(results.getChildren()[0] instanceof MessagePanel) && System.currentTimeMillis() < end)
				if (!display.readAndDispatch())
					Thread.sleep(10);
			// The message label is the first child of the panel.
			String message = ((Label) ((Composite) results.getChildren()[0]).getChildren()[0]).getText();
			// The org's error text is checked by substring, and the failure report shows the full
			// message.
			assertTrue(message.contains("search term must be longer than one character"), message);
		} finally {
			shell.dispose();
		}
	}

	@Test
	void aRepeatedSearchWithoutTabsShowsOneRecordsPanel() {
		String sosl = "find {\"acme\"} in NAME FIELDS returning Account (Id, Name)";
		Shell shell = new Shell();
		try {
			// The false argument creates the view without tabs.
			SoslResultsView2 view = new SoslResultsView2(shell, null, false);
			SoslQueryState state = new SoslQueryState(org.con, sosl)
					.setResults(org.con.runSosl(sosl, new NullProgressMonitor()).getResults());
			view.showResults(state);
			// The second showResults must replace the first records panel, not add another one
			// beside it.
			view.showResults(state);
			assertEquals(1, view.getChildren().length);
		} finally {
			shell.dispose();
		}
	}
}
