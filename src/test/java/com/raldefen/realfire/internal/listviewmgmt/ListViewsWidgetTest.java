/*
 * Checks both sides of list view management against an org opened by StandInConnection in a
 * temporary workspace. Without the needed licence, the widget from ListViewsWidgetModel shows only
 * a notice. With direct access, the list view manager returns Account's views with their records.
 * Each test closes StandInConnection in a finally block, so it is closed even when an assertion
 * fails.
 */
package com.raldefen.realfire.internal.listviewmgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.listviewmgmt.model.ListViewMgmtEntry;

import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** List view management needs an Enterprise licence: without one the editor only says so; behind it it lists the list views. */
class ListViewsWidgetTest {
	@Test
	void refusesWithoutAnEnterpriseLicence(@TempDir Path workspace) throws Exception {
		Shell shell = new Shell();
		try {
			// The cast holds only while createWidget returns a Composite for an unlicensed org.
			Composite widget = (Composite) new ListViewsWidgetModel(StandInConnection.open(workspace), "Account").createWidget(shell);
			assertEquals(1, widget.getChildren().length);
			// The notice sits two levels down: it is the first child of the widget's only child
			// composite, so a change to that nesting breaks the cast.
			Label message = (Label) ((Composite) widget.getChildren()[0]).getChildren()[0];
			assertEquals("List Views Management feature is available in Enterprise Edition", message.getText());
		} finally {
			// The shell is disposed before the connection closes, so the widget is gone before its
			// connection.
			shell.dispose();
			StandInConnection.close();
		}
	}

	/** The list views of Account as retrieved, each with its ListView record. */
	@Test
	void listsTheListViewsOfAnObjectWithTheirRecords(@TempDir Path workspace) throws Exception {
		try {
			List<ListViewMgmtEntry> views = StandInConnection.open(workspace).getListViewManager().getListViews(List.of("Account"),
					new NullProgressMonitor());
			// The order is part of the check, and "All Accounts" must come first because the next
			// line reads it as element 0.
			assertEquals(List.of("All Accounts", "Customers"), views.stream().map(ListViewMgmtEntry::getLabel).toList());
			ListViewMgmtEntry all = views.get(0);
			assertEquals(List.of("00B000000000001EAA", "Ada Admin", "Name, Type, Industry, Owner.Name"),
					List.of(all.getId(), all.getCreatedBy(), all.getFieldsString()));
		} finally {
			StandInConnection.close();
		}
	}
}
