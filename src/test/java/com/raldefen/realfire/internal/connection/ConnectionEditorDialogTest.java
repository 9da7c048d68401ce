/*
 * Opens ConnectionEditorDialog without blocking and searches its widget tree depth-first for the
 * org type combo, the last control beside the Sort Order label and the Confirm Metadata
 * Deployments check. It then checks that the last two lie wholly inside the client area of every
 * composite above them at the size the dialog opens with.
 */
package com.raldefen.realfire.internal.connection;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** New Connection opens with its org types and shows every setting, Sort Order too, at its first size. */
class ConnectionEditorDialogTest {
	@Test
	void opensWithOrgTypesAndShowsItsSettings(@TempDir Path workspace) throws Exception {
		StandInConnection.useWorkspace(workspace);
		Shell parent = new Shell();
		ConnectionEditorDialog dialog = new ConnectionEditorDialog(parent);
		// Without blocking, open() returns at once, so the test can inspect the shell and close
		// the dialog itself.
		dialog.setBlockOnOpen(false);
		try {
			dialog.open();
			Shell shell = dialog.getShell();
			// A null text matches any control, so this is the first Combo found.
			assertArrayEquals(new String[] { "Production", "Sandbox", "Devorg" }, find(shell, Combo.class, null).getItems());
			Label sortOrder = find(shell, Label.class, "Sort Order (?)");
			// The last child of the composite holding the Sort Order label.
			assertShown(sortOrder.getParent().getChildren()[sortOrder.getParent().getChildren().length - 1]);
			assertShown(find(shell, Button.class, "Confirm Metadata Deployments"));
		} finally {
			dialog.close();
			parent.dispose();
		}
	}

	/** Whole inside every composite that holds it, so none of them cuts it off. */
	private static void assertShown(Control control) {
		// Climbs through getParent until it returns null, checking the control against each holder
		// in turn.
		for (Composite holder = control.getParent(); holder != null; holder = holder.getParent()) {
			// Maps the control's bounds from its parent's coordinates into the holder's.
			Rectangle shown = control.getDisplay().map(control.getParent(), holder, control.getBounds());
			// The union equals the client area only if the rectangle lies inside it: with a
			// 400x300 area, bounds at x 350 and width 80 reach 430 and fail. An empty rectangle
			// fails too.
			assertTrue(!shown.isEmpty() && holder.getClientArea().union(shown).equals(holder.getClientArea()),
					control + " at " + shown + " in " + holder.getClientArea());
		}
	}

	private static <T extends Control> T find(Composite parent, Class<T> type, String text) {
		for (Control c : parent.getChildren()) {
			// The text is compared only when given, read from a Button or else a Label.
			if (type.isInstance(c) && (text == null || text.equals(c instanceof Button ? ((Button) c).getText() : ((Label) c).getText()))) {
				return type.cast(c);
			}
			T found = c instanceof Composite ? find((Composite) c, type, text) : null;
			if (found != null) {
				return found;
			}
		}
		// No match anywhere under parent gives null.
		return null;
	}
}
