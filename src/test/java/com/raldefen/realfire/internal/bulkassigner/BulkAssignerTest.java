/*
 * Two tests of the bulk assigner against the org that StandInConnection opens. One builds the
 * assigner widget and reads the message label at the top of each tab of its CTabFolder, in tab
 * order. The other skips the widget and drives GroupAssignmentService directly: it loads
 * memberships for the first standard group set, changes one cell of a GroupAssignmentModel, saves
 * the model's changes, clears the cache and loads again. Each test closes the connection in its
 * finally block, so the next test can open its own.
 */
package com.raldefen.realfire.internal.bulkassigner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldefen.realfire.internal.bulkassigner.groups.GroupAssignmentModel;
import com.raldefen.realfire.internal.bulkassigner.groups.model.GroupSet;
import com.raldefen.realfire.internal.bulkassigner.permsets.model.AssignType;
import com.raldefen.realfire.internal.connection.GroupAssignmentService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.connection.model.query.GroupRecord;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The bulk assigner's three tabs need an Enterprise licence: without one each only says so; behind it they assign. */
class BulkAssignerTest {
	@Test
	void refusesEveryTabWithoutAnEnterpriseLicence(@TempDir Path workspace) throws Exception {
		Shell shell = new Shell();
		try {
			Composite assigner = (Composite) new BulkAssignerInput(StandInConnection.open(workspace)).createWidget(shell);
			// The tab folder is found by its type among the assigner's children, not by its index.
			CTabFolder tabs = (CTabFolder) Arrays.stream(assigner.getChildren()).filter(c -> c instanceof CTabFolder).findFirst().get();
			// Each tab's control is a composite whose first child holds the label; the tabs come
			// back in the folder's order, so the expected list is ordered too.
			List<String> messages = Arrays.stream(tabs.getItems())
					.map(t -> ((Label) ((Composite) ((Composite) t.getControl()).getChildren()[0]).getChildren()[0]).getText()).toList();
			assertEquals(List.of("Permission Set assigner is not available in this edition",
					"Permission Set License assigner is not available in this edition",
					"Group assigner is not available in this edition"), messages);
		} finally {
			shell.dispose();
			StandInConnection.close();
		}
	}

	/** Groups/Queues behind the licence check: the public groups' members among the picked users; an added one is saved. */
	@Test
	void loadsAndSavesPublicGroupMemberships(@TempDir Path workspace) throws Exception {
		NullProgressMonitor monitor = new NullProgressMonitor();
		try {
			SalesforceConnection con = StandInConnection.open(workspace);
			GroupAssignmentService service = con.getGroupAssignmentService();
			// Each record is cast to UserRecord, so the query must return user rows; ordering by
			// Name fixes the indexes used below.
			List<UserRecord> users = con.queryAllRows("select Id, Name from User where IsActive = true order by Name", monitor).getRecords()
					.stream().map(r -> (UserRecord) r).toList();
			GroupSet publicGroups = GroupSet.getStandardGroupSets().get(0);
			var info = service.loadAssignmentInfo(publicGroups, users, monitor);
			GroupAssignmentModel model = new GroupAssignmentModel(users, info.getGroups(), info.getAssignments());
			assertEquals(List.of("Project Managers", "Sales Team"), model.getGroups().stream().map(GroupRecord::getName).toList());
			assertEquals(List.of(AssignType.assigned, AssignType.unassigned), List.of(model.getAssignType(0, 0), model.getAssignType(1, 0)));

			// Marks the unassigned cell as assigned; getChanges then hands this edit to
			// saveAssignments.
			model.setAssignType(1, 0, AssignType.assigned);
			service.saveAssignments(model.getChanges(), monitor);
			// The cache is cleared so that the reload reads the memberships saved in the org, not
			// the ones loaded before the save.
			service.clearCache();
			info = service.loadAssignmentInfo(publicGroups, users, monitor);
			model = new GroupAssignmentModel(users, info.getGroups(), info.getAssignments());
			assertEquals(AssignType.assigned, model.getAssignType(1, 0));
		} finally {
			StandInConnection.close();
		}
	}
}
