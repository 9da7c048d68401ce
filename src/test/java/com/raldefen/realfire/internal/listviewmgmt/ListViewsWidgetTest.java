package com.raldefen.realfire.internal.listviewmgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldefen.realfire.internal.connection.StandInConnection;

import java.nio.file.Path;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** List view management needs an Enterprise licence: without one the editor only says so. */
class ListViewsWidgetTest {
	@Test
	void refusesWithoutAnEnterpriseLicence(@TempDir Path workspace) throws Exception {
		Shell shell = new Shell();
		try {
			Composite widget = (Composite) new ListViewsWidgetModel(StandInConnection.open(workspace), "Account").createWidget(shell);
			assertEquals(1, widget.getChildren().length);
			Label message = (Label) ((Composite) widget.getChildren()[0]).getChildren()[0];
			assertEquals("List Views Management feature is available in Enterprise Edition", message.getText());
		} finally {
			shell.dispose();
			StandInConnection.close();
		}
	}
}
