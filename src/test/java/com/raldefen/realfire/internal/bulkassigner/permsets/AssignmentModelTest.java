/*
 * Reads the org's users and permission sets and counts the existing assignments of the first set
 * to the first user. It then marks that cell assigned in an AssignmentModel built over those lists
 * and saves the model through the connection metadata. Because the count is taken before the save,
 * the final check holds however many assignments the org already had.
 */
package com.raldefen.realfire.internal.bulkassigner.permsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.raldefen.realfire.internal.bulkassigner.permsets.model.AssignType;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.prosetgroups.model.ProsetType;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Permission set assignments saved as the assigner's Save does: beforeSave, the save call, afterSave. */
class AssignmentModelTest {
	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();

	@Test
	void insertsAnAddedAssignment() {
		SalesforceConnection con = org.con;
		NullProgressMonitor monitor = new NullProgressMonitor();
		List<UserRecord> users = con.queryAllRows("select Id, Name from User", monitor).getRecords().stream()
				.map(r -> (UserRecord) r).collect(Collectors.toList());
		List<SfdcRecord> sets = con.queryAllRows("select Id, Name, Label from PermissionSet", monitor).getRecords();
		// The query is built from the two ids and run both before and after the save, so the
		// difference between the counts is exactly the new row.
		String count = "select Id from PermissionSetAssignment where AssigneeId = '" + users.get(0).getId()
				+ "' and PermissionSetId = '" + sets.get(0).getId() + "'";
		int before = con.queryAllRows(count, monitor).getRecords().size();

		// The model holds users and sets in query order, so for the count to rise, cell (0, 0)
		// must be the user-and-set pair that the count query names.
		AssignmentModel model = new AssignmentModel(ProsetType.permset, users, sets, List.of());
		model.setAssignType(0, 0, AssignType.assigned);
		model.beforeSave();
		con.getConnectionMetadata().savePermsetAssignments(model, monitor);
		model.afterSave();

		assertFalse(model.hasErrors());
		assertEquals(before + 1, con.queryAllRows(count, monitor).getRecords().size());
	}
}
