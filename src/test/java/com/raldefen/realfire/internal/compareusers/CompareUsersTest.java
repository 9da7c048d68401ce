/*
 * Queries the active users of one StandInConnection org once, then builds UserPermissionMatrix
 * objects with DetailsFetcher for user details, object access and field access. The tests check
 * how the item filter and the user filter narrow the items and the summary. The item filter is
 * judged over the users the user filter leaves shown. For example, the read filter keeps only
 * Status__c while Sam alone is shown and also keeps Budget__c once every user is shown.
 */
package com.raldefen.realfire.internal.compareusers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.compareprosets.FilterMode;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Compares two users of the stand-in org as the Compare Users panel fetches them. */
class CompareUsersTest {
	private static StandInConnection org;
	private static List<UserRecord> users;

	@BeforeAll
	static void start(@TempDir Path workspace) throws Exception {
		StandInConnection.useWorkspace(workspace);
		org = new StandInConnection("Stand-in");
		// The cast relies on each record of this User query being a UserRecord; any other record
		// fails here.
		users = org.con.queryAllRows("select Id, Name, Username, ProfileId from User where IsActive = true", new NullProgressMonitor())
				.getRecords().stream().map(r -> (UserRecord) r).collect(Collectors.toList());
	}

	@AfterAll
	static void stop() {
		org.stop();
	}

	@Test
	void comparesUserDetailsAndFiltersTheDifferences() {
		// Details need no object list, so null is passed.
		UserPermissionMatrix m = new DetailsFetcher().fetch(users, null, ItemType.details, new NullProgressMonitor());
		m.setItemFilter(FilterMode.difference, "");
		List<String> items = m.getItems().stream().map(SecurityItem::getName).collect(Collectors.toList());
		// The sixteen details whose values differ between the users.
		assertEquals(List.of("Alias", "Department", "Division", "Email", "FirstName", "Name", "LastLoginDate", "LastName",
				"LocaleSidKey", "ManagerId", "ProfileId", "UserRoleId", "TimeZoneSidKey", "Title", "Id", "Username"), items);
		// One shown user differs from no one.
		m.setUserFilter("Sam");
		// Two active users came back, and 25 details exist in all.
		assertEquals("Showing 0 of 25 Details and 1 of 2 Users", m.getSummary());
		// Back to all items so that Username has an index in the full list; the Sam user filter is
		// still set.
		m.setItemFilter(FilterMode.all, "");
		assertEquals("sales@standin.example",
				m.getValue(0, m.getItems().stream().map(SecurityItem::getName).toList().indexOf("Username")));
	}

	@Test
	void accessFiltersKeepTheObjectsTheUsersCanOrCannotReach() {
		UserPermissionMatrix m = new DetailsFetcher().fetch(users,
				List.of(org.con.getSobjectSummary("Account"), org.con.getSobjectSummary("User")), ItemType.objects,
				new NullProgressMonitor());
		// The users can reach Account, so it alone passes anyaccess.
		m.setItemFilter(FilterMode.anyaccess, "");
		assertEquals(List.of("Account"), m.getItems().stream().map(SecurityItem::getName).collect(Collectors.toList()));
		// User is the object they cannot reach, so it alone passes noaccess.
		m.setItemFilter(FilterMode.noaccess, "");
		assertEquals(List.of("User"), m.getItems().stream().map(SecurityItem::getName).collect(Collectors.toList()));
	}

	@Test
	void theReadFilterKeepsTheFieldsTheShownUsersCanRead() {
		UserPermissionMatrix m = new DetailsFetcher().fetch(users, List.of(org.con.getSobjectSummary("Project__c")),
				ItemType.fields, new NullProgressMonitor());
		m.setUserFilter("Sam");
		m.setItemFilter(FilterMode.read, "");
		assertEquals(List.of("Project__c.Status__c"), m.getItems().stream().map(SecurityItem::getName).collect(Collectors.toList()));
		// Clearing the user filter shows every user again, and Budget__c, readable by another
		// user, comes back.
		m.setUserFilter("");
		assertEquals(List.of("Project__c.Budget__c", "Project__c.Status__c"),
				m.getItems().stream().map(SecurityItem::getName).collect(Collectors.toList()));
	}
}
