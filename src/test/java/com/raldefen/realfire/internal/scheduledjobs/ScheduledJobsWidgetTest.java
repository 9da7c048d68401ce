/*
 * Builds the scheduled jobs widget in a fresh temporary workspace and checks that its only child
 * is a panel whose first control is a label carrying the Enterprise notice.
 */
package com.raldefen.realfire.internal.scheduledjobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldefen.realfire.internal.connection.StandInConnection;

import java.nio.file.Path;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The scheduled jobs view needs an Enterprise licence: without one it lists no jobs and says so. */
class ScheduledJobsWidgetTest {
	@Test
	void refusesWithoutAnEnterpriseLicence(@TempDir Path workspace) throws Exception {
		StandInConnection.useWorkspace(workspace);
		Shell shell = new Shell();
		try {
			ScheduledJobsWidget widget = new ScheduledJobsWidget(shell);
			// The refusal replaces all of the content: there is one child composite, and its first
			// child is the message label.
			assertEquals(1, widget.getChildren().length);
			Label message = (Label) ((Composite) widget.getChildren()[0]).getChildren()[0];
			assertEquals("Scheduled Jobs feature is available in Enterprise edition", message.getText());
		} finally {
			// Disposing the shell also disposes the widget and its children, whether or not the
			// assertions pass.
			shell.dispose();
		}
	}
}
