/*
 * Opens the master password dialogs without blocking, on plain Shells, with the workspace set once
 * for the class. The forgot-password test sets a known password and opens
 * EnterMasterPasswordDialog. A 200 ms display timer then answers every other shell: it confirms
 * the reset prompt, fills SetMasterPasswordDialog with "renewed", closes anything else, and
 * reschedules itself. press and find walk the widget tree depth first to reach buttons and fields
 * by label or style.
 */
package com.raldefen.realfire.internal.masterpassword;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.realfire.internal.connection.StandInConnection;

import java.nio.file.Path;
import java.util.function.Predicate;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The master password dialogs of the start, before the workbench exists. */
class MasterPasswordDialogsTest {
	@TempDir
	static Path ws;

	@BeforeAll
	static void workspace() throws Exception {
		StandInConnection.useWorkspace(ws);
	}

	@Test
	void setMasterPasswordOpensWithItsHelpButton() {
		Shell parent = new Shell();
		SetMasterPasswordDialog dialog = new SetMasterPasswordDialog(parent, true);
		// Without this, open() would run its own event loop and not return until the dialog
		// closed.
		dialog.setBlockOnOpen(false);
		try {
			dialog.open();
			assertTrue(dialog.getShell().isVisible());
		} finally {
			dialog.close();
			parent.dispose();
		}
	}

	@Test
	void forgotPasswordResetsItWithoutTheWorkbench() {
		MasterPasswordManager.INSTANCE.initMasterPassword("forgotten");
		Shell parent = new Shell();
		EnterMasterPasswordDialog dialog = new EnterMasterPasswordDialog(parent, "Enter Master Password", "", null);
		dialog.setBlockOnOpen(false);
		Display display = parent.getDisplay();
		// The one-slot array lets the lambda reach itself, so it can reschedule itself at the end.
		Runnable[] answer = new Runnable[1];
		answer[0] = () -> {
			for (Shell shell : display.getShells()) {
				// The parent and the password-entry dialog are skipped; closing them would end the
				// flow under test.
				if (shell == parent || shell == dialog.getShell()) {
					continue;
				}
				if ("Reset Master Password".equals(shell.getText())) {
					press(shell, IDialogConstants.YES_LABEL);
				} else if (shell.getData() instanceof SetMasterPasswordDialog) {
					// The first control with the SWT.PASSWORD style is taken as the new-password
					// field. The confirmation field is taken by position, as child index 3 of the
					// same parent, so reordering that dialog's controls breaks this line.
					Text password = find(shell, c -> (c.getStyle() & SWT.PASSWORD) != 0);
					password.setText("renewed");
					((Text) password.getParent().getChildren()[3]).setText("renewed");
					press(shell, IDialogConstants.OK_LABEL);
				} else {
					// Any unexpected shell is closed so it cannot hold up the flow.
					shell.close();
				}
			}
			// Rescheduling continues while the display lives, so dialogs that open later in the
			// flow are also answered.
			if (!display.isDisposed()) {
				display.timerExec(200, answer[0]);
			}
		};
		try {
			dialog.open();
			// The timer is armed before the press, so the dialogs opened during the press are
			// answered from the event loop that runs them.
			display.timerExec(200, answer[0]);
			press(dialog.getShell(), "Forgot Password?");
			assertTrue(MasterPasswordManager.INSTANCE.verifyPassword("renewed"));
		} finally {
			// A negative time cancels the pending timer, so the answering loop does not outlive
			// the test.
			display.timerExec(-1, answer[0]);
			dialog.close();
			parent.dispose();
		}
	}

	/**
	 * Sends a Selection event straight to the first button whose text equals label; if none
	 * matches, find returns null and this throws NullPointerException.
	 */
	private static void press(Shell shell, String label) {
		find(shell, c -> c instanceof Button && label.equals(((Button) c).getText())).notifyListeners(SWT.Selection, null);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Control> T find(Composite parent, Predicate<Control> wanted) {
		for (Control c : parent.getChildren()) {
			if (wanted.test(c)) {
				return (T) c;
			}
			T found = c instanceof Composite ? find((Composite) c, wanted) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
