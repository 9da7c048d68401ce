/*
 * Opens the user selection dialog without blocking, on a connection listed once for the whole
 * class. The user tree is found by a depth-first search of the shell's widgets, and the test
 * checks the names in column 1 and what OK returns. setBlockOnOpen(false) lets open() return so
 * the test can drive the dialog. pump keeps the SWT event loop running for a fixed time, so
 * delayed filter and selection events arrive before the next step. The dialog and its parent shell
 * are closed in finally whether the test passes or fails.
 */
package com.raldefen.realfire.internal.bulkassigner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Select Users of the Bulk Assigner and Compare Users: the org's users, sorted by name, to pick from. */
class UserSelectionDialogTest {

	/**
	 * Both tests share this extension and reach its connection through org.con.
	 */
	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();

	@BeforeAll
	static void workbenchPreferences() throws Exception {
		StandInConnection.useWorkbenchPreferences();
	}

	@Test
	void listsTheUsersAndPicksTheHighlightedOne() {
		Shell parent = new Shell();
		UserSelectionDialog dialog = new UserSelectionDialog(parent, org.con, new ArrayList<>());
		dialog.setBlockOnOpen(false);
		try {
			dialog.open();
			Tree available = findTree(dialog.getShell());
			assertEquals(List.of("Ada Admin", "Fay Former", "Sam Seller"),
					Arrays.stream(available.getItems()).map(i -> i.getText(1)).toList());
			// In name order, row 2 is Sam Seller; setting the selection directly, with no event
			// sent, is enough for okPressed to pick it.
			available.setSelection(available.getItem(2));
			dialog.okPressed();
			assertEquals(List.of("Sam Seller"), dialog.getSelectedUsers().stream().map(UserRecord::getName).toList());
		} finally {
			dialog.close();
			parent.dispose();
		}
	}

	/** Highlighting rows only browses them: what OK picks is the last highlight, not every row highlighted before. */
	@Test
	void highlightingAUserDoesNotPickIt() throws Exception {
		Shell parent = new Shell();
		UserSelectionDialog dialog = new UserSelectionDialog(parent, org.con, new ArrayList<>());
		dialog.setBlockOnOpen(false);
		try {
			dialog.open();
			Tree available = findTree(dialog.getShell());
			pump(1000); // the rows are listed again once the table's filter has run
			for (int row : new int[] { 0, 2 }) {
				available.setSelection(available.getItem(row));
				// In SWT, setSelection alone fires no listener, so the Selection event is sent by
				// hand, as a click would send it.
				available.notifyListeners(SWT.Selection, new Event());
				pump(1000); // the table reports a selection 500 ms after the last change
			}
			dialog.okPressed();
			assertEquals(List.of("Sam Seller"), dialog.getSelectedUsers().stream().map(UserRecord::getName).toList());
		} finally {
			dialog.close();
			parent.dispose();
		}
	}

	private static void pump(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		// Handles pending events until the time runs out, sleeping 10 ms whenever the queue is
		// empty so the loop does not spin.
		while (System.currentTimeMillis() < end)
			if (!Display.getDefault().readAndDispatch())
				Thread.sleep(10);
	}

	private static Tree findTree(Composite parent) {
		for (Control c : parent.getChildren()) {
			// Returns the first Tree found in child order, searching inside each composite before
			// moving on to its next sibling; returns null when there is none.
			Tree found = c instanceof Tree ? (Tree) c : c instanceof Composite ? findTree((Composite) c) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
