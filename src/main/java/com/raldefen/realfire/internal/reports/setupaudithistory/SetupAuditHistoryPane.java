package com.raldefen.realfire.internal.reports.setupaudithistory;

import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.usersmgmt.UserRecordCollection;
import com.raldefen.realfire.internal.view.soqlresult.SoqlResultView;

import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

/**
 * The setup audit trail of the org, newest first: the changes made by the given users, or by all
 * users when none are given.
 */
public class SetupAuditHistoryPane extends SubscribedPanel {

	public SetupAuditHistoryPane(Composite parent, SalesforceConnection connection, UserRecordCollection users,
			boolean showActionBar) {
		super(parent);
		String where = users == null ? ""
				: " where CreatedById in " + Utils.joinSqlList(
						users.getIds().stream().filter(Utils::isValidId).collect(Collectors.toList()));
		new SoqlResultView(this, null, true).setQuery(connection,
				"select CreatedDate, CreatedBy.Username, Action, Section, Display, DelegateUser"
						+ " from SetupAuditTrail" + where + " order by CreatedDate desc");
	}
}
