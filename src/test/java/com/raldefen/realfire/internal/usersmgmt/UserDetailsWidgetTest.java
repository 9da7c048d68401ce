/*
 * Queries every User row from the listed connection's org, casts each row to UserRecord and builds
 * UserDetailsWidget for them. There are no assertions, so the test passes whenever construction
 * throws nothing.
 */
package com.raldefen.realfire.internal.usersmgmt;

import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Users > Open: the details of the selected users, with their login and setup audit history. */
class UserDetailsWidgetTest {
	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();

	@Test
	void opensTheDetailsWithTheirLoginAndSetupAuditHistory() {
		Shell shell = new Shell();
		try {
			// The cast relies on queryAllRows returning UserRecord instances for a User query; any
			// other record type throws ClassCastException here.
			List<UserRecord> users = org.con.queryAllRows("select Id, Name, Username from User", new NullProgressMonitor())
					.getRecords().stream().map(r -> (UserRecord) r).collect(Collectors.toList());
			new UserDetailsWidget(shell, org.con, new UserRecordCollection(users));
		} finally {
			// Disposing the shell frees the widget whether or not construction succeeded.
			shell.dispose();
		}
	}
}
