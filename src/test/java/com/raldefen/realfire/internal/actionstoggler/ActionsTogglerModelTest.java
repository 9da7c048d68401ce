/*
 * Drives the Actions Toggler widget as a user would, then reads the rules back from the org. The
 * widget is built in a Shell, and the test polls its status label while running the SWT event
 * loop. It fires toolbar buttons after selecting table rows. The final check lists validation
 * rules first, then workflow rules, each with its active flag.
 */
package com.raldefen.realfire.internal.actionstoggler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.connection.metadata.MetadataService;
import com.sforce.soap.metadata.Metadata;
import com.sforce.soap.metadata.ValidationRule;
import com.sforce.soap.metadata.WorkflowRule;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The Actions Toggler lists the org's validation and workflow rules and deactivates the selected ones by a deploy. */
class ActionsTogglerModelTest {
	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();

	@Test
	@SuppressWarnings("unchecked")
	void deactivatesAndActivatesTheSelectedRules() throws Exception {
		Shell shell = new Shell();
		try {
			Composite panel = (Composite) new ActionsTogglerModel(org.con).createWidget(shell);
			// Relies on the toolbar being the widget's first child and the table its second.
			ToolBar toolbar = (ToolBar) panel.getChildren()[0];
			DataTableWidget<Metadata> table = (DataTableWidget<Metadata>) panel.getChildren()[1];
			CLabel status = (CLabel) Arrays.stream(toolbar.getItems()).map(ToolItem::getControl).filter(CLabel.class::isInstance).findFirst().get();
			// Rules load in the background, and the label reads 4 rules once all are listed.
			waitFor(status, "4 rules");
			click(toolbar, table, "Project__c.Budget_Not_Negative", "Deactivate");
			waitFor(status, "1 rules updated");
			// Clearing the label stops the next wait from passing on the leftover text of the
			// first update.
			status.setText("");
			click(toolbar, table, "Project__c.Review_Projects_On_Hold", "Activate");
			waitFor(status, "1 rules updated");

			MetadataService svc = org.con.getMetadataService();
			List<String> rules = Stream.of(MetadataType.ValidationRule, MetadataType.WorkflowRule)
					.flatMap(t -> svc.listComponents(t, svc.listMetadata(t).stream().map(MetadataResource::getFullName).toList(),
							new NullProgressMonitor()).stream())
					.map(r -> r.getFullName() + " " + (r instanceof ValidationRule ? ((ValidationRule) r).isActive() : ((WorkflowRule) r).isActive()))
					.toList();
			// Of these, the clicks changed only the first entry (now off) and the last (now on).
			assertEquals(List.of("Project__c.Budget_Not_Negative false", "Project__c.Start_Date_When_In_Progress false",
					"Project__c.Bill_Started_Projects true", "Project__c.Review_Projects_On_Hold true"), rules);
		} finally {
			shell.dispose();
		}
	}

	private static void click(ToolBar toolbar, DataTableWidget<Metadata> table, String rule, String button) {
		table.select(table.getModel().getFilteredRecords().stream().filter(r -> r.getFullName().equals(rule)).findFirst().get());
		// Firing Selection on the item runs its listener the way a click would. get throws if no
		// rule or button has the given name.
		Arrays.stream(toolbar.getItems()).filter(i -> i.getText().equals(button)).findFirst().get().notifyListeners(SWT.Selection, new Event());
	}

	private static void waitFor(CLabel status, String text) throws InterruptedException {
		Display display = status.getDisplay();
		// Pumps events for up to 8000 ms, sleeping 10 ms whenever none are queued, so background
		// results can reach the label. On timeout, the final assert fails and shows the last text.
		long end = System.currentTimeMillis() + 8000;
		while (!text.equals(status.getText()) && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch())
				Thread.sleep(10);
		}
		assertEquals(text, status.getText());
	}
}
