/*
 * Editor input for a connection's login history. It passes the title to the connection editor
 * base, and when asked for its widget it builds a LoginHistoryPane with no user collection, so the
 * logins of every user are listed.
 */
package com.raldefen.realfire.internal.reports.loginhistory;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Editor input showing the login history of all users of a connection.
 */
public class LoginHistoryWidgetModel extends WidgetedConnectionEditorInput {

	public LoginHistoryWidgetModel(SalesforceConnection conn) {
		super(conn, "Login History");
	}

	@Override
	public String getImageName() {
		return "config_obj.gif";
	}

	@Override
	public Control createWidget(Composite parent) {
		return new LoginHistoryPane(parent, conn, null, true);
	}
}
