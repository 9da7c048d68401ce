/*
 * Lays out a toolbar with a filter box, refresh, open and a status label above a UserRecordTable
 * filled from the connection's UserManager. Refresh drops the manager's cached list and loads it
 * again; Open hands the selected users to the widgeted editor command.
 */
package com.raldefen.realfire.internal.usersmgmt;

import com.raldefen.realfire.internal.bulkassigner.UserRecordTable;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * The users of a connection, filterable; Open shows the details of the selected users.
 */
public class ManageUsersWidget extends SubscribedComposite {
	private SalesforceConnection connection;
	private UserRecordTable table;

	public ManageUsersWidget(Composite parent, SalesforceConnection connection) {
		super(parent, SWT.NONE);
		this.connection = connection;
		setLayout(Utils.createGridLayout(1, 3, 5));
		Toolbar toolbar = new Toolbar(this);
		// The filter lambda reads table only when it fires, after the constructor has assigned it
		// below.
		toolbar.addFilter(text -> table.setFilter(text));
		toolbar.addSeparator();
		toolbar.addRefreshAction(this::refresh);
		toolbar.addOpenItem(this::openSelected);
		toolbar.addSeparator();
		toolbar.addStatusLabel();
		// The table's status text goes to the toolbar's status label.
		table = new UserRecordTable(this, toolbar::setStatus, null);
		// The first getUsers on a connection queries under a progress dialog; later calls reuse
		// the cached list.
		table.setUsers(connection.getUserManager().getUsers());
	}

	private void refresh() {
		// Without reset, getUsers would return the list cached by the earlier call.
		connection.getUserManager().reset();
		table.setUsers(connection.getUserManager().getUsers());
	}

	private void openSelected() {
		List<UserRecord> users = table.getSelectedUsers();
		if (users.isEmpty()) {
			Utils.showError("No Users Selected", "Please select one or more Users and try again");
			return;
		}
		// The users travel as command data inside a UserDetailsEditorInput, together with the
		// connection they belong to.
		Utils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
				new UserDetailsEditorInput(connection, new UserRecordCollection(users)));
	}
}
