/*
 * Builds a LoginHistory query for a connection, newest login first, and hands it to a result view
 * placed inside this panel. The query text is fixed except for an optional filter on users.
 */
package com.raldefen.realfire.internal.reports.loginhistory;

import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.usersmgmt.UserRecordCollection;
import com.raldefen.realfire.internal.view.soqlresult.SoqlResultView;

import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

/**
 * The logins of the org, newest first: of the given users, or of all users when none are given.
 */
public class LoginHistoryPane extends SubscribedPanel {

	public LoginHistoryPane(Composite parent, SalesforceConnection connection, UserRecordCollection users,
			boolean showActionBar) {
		super(parent);
		// A null collection means no where clause at all. Otherwise only the ids that pass
		// Utils.isValidId go into the in-list.
		String where = users == null ? ""
				: " where UserId in " + Utils.joinSqlList(
						users.getIds().stream().filter(Utils::isValidId).collect(Collectors.toList()));
		new SoqlResultView(this, null, true).setQuery(connection,
				"select LoginTime, UserId, LoginType, Status, SourceIp, Application, Browser, Platform, LoginUrl"
						+ " from LoginHistory" + where + " order by LoginTime desc");
	}
}
