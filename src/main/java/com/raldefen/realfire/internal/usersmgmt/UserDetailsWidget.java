/*
 * Builds a tab folder for a set of users. A Details tab shows the users' fields as a form, and
 * login history and setup audit history panes cover the same records. The constructor builds a
 * SELECT over the User object's fields for the given ids, runs it under a progress dialog, hands
 * the result to the Details view and selects that tab, so all loading finishes before the widget
 * is returned.
 */
package com.raldefen.realfire.internal.usersmgmt;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.TabFolderPanel;
import com.raldefen.realfire.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.realfire.internal.reports.loginhistory.LoginHistoryPane;
import com.raldefen.realfire.internal.reports.setupaudithistory.SetupAuditHistoryPane;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.view.soqlresult.SoqlResultView;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class UserDetailsWidget extends SubscribedComposite {
	private UserRecordCollection records;
	private SalesforceConnection connection;

	public UserDetailsWidget(Composite parent, SalesforceConnection connection, UserRecordCollection records) {
		super(parent, SWT.NONE);
		
		this.connection = connection;
		this.records = records;
		
		TabFolderPanel tf = new TabFolderPanel(this);
		tf.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		SoqlResultView dpane = new SoqlResultView(tf, null, true);
		dpane.setFormMode(true);
		dpane.setPersistViewMode(false);
		tf.addTab("Details", "det_pane_hide.gif", dpane);

		tf.addTab("Login History", "config_obj.gif", new LoginHistoryPane(tf, connection, records, false));
		tf.addTab("Setup Audit History", "config_obj.gif", new SetupAuditHistoryPane(tf, connection, records, false));

		String soql = ExecutionUtils.buildSelectForIds(connection.getObjectDetails("User"), records.getIds());
		// The constructor waits while the query runs. IProgressMonitor.UNKNOWN gives an
		// indeterminate progress bar, since the row count is not known in advance.
		SoqlQueryState qs = Utils.runWithProgressDialog("Getting User Details...", IProgressMonitor.UNKNOWN, (monitor) -> {
			return connection.queryAllRows(soql, monitor);
		});
		dpane.setQueryState(connection, soql, qs);
		tf.selectTab("Details");
	}

	/**
	 * The empty body lets SWT accept this subclass without its subclassing check.
	 */
	@Override
	protected void checkSubclass() {
	}
	
}
