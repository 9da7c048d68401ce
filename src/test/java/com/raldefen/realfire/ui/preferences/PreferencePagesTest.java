/*
 * Builds the notifications preference page in a shell over a temporary workspace, types an address
 * into its first text field and presses OK. The test then checks that the stored notification
 * settings give back the same address.
 */
package com.raldefen.realfire.ui.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.realfire.internal.connection.StandInConnection;

import java.nio.file.Path;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A value changed on a preference page and kept with OK is the one the jobs read. */
class PreferencePagesTest {

	/**
	 * Searches depth first in child order and returns the first Text it finds, or null when the
	 * tree holds none.
	 */
	private static Text firstText(Control control) {
		if (control instanceof Text)
			return (Text) control;
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				if (firstText(child) != null)
					return firstText(child);
		return null;
	}

	@Test
	void theNotificationsPageKeepsTheDefaultEmailsTheJobsSendTo(@TempDir Path dir) throws Exception {
		StandInConnection.useWorkspace(dir);
		Shell shell = new Shell();
		try {
			NotificationsPreference page = new NotificationsPreference();
			page.createControl(shell);
			// If the page has no Text, firstText returns null and this line throws a
			// NullPointerException.
			firstText(page.getControl()).setText("ops@example.com");
			assertTrue(page.performOk());
			assertEquals("ops@example.com", Preferences.getNotificationSettings().getEmails());
		} finally {
			// The shell is disposed in finally, so a failed assertion still frees it.
			shell.dispose();
		}
	}
}
